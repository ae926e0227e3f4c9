/*
 * Shows a NodesView from the fragment_indication_nodes layout and forwards node lists and
 * indications to it. Calls made while that view is unset are dropped rather than queued.
 */
package ru.selmemex.android.fragments.indication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.views.NodesView;

import unnamed.NodeIndication;
import unnamed.NodeView;

/**
 * Fragment that embeds views and control indications of nodes
 */
public class NodesFragment extends RoboFragment {
    /**
     * RoboGuice injects this only once the layout is inflated. It is null before then, which is
     * why every call into it is null-checked.
     */
    @InjectView(R.id.indication_post)
    NodesView nodesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_indication_nodes, container, false);
    }

    /**
     * Synchronized on the fragment, so concurrent callers replace the node list one at a time.
     */
    public synchronized void setNodes(List<? extends NodeView> node) {
        if (nodesView != null) {
            nodesView.setNodes(node);
        }
    }

    public void showNodeIndication(NodeIndication indication) {
        if (nodesView != null) {
            nodesView.removeIndicated(indication);
        }
    }
}
