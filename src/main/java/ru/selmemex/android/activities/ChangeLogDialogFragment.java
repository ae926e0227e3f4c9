/*
 * Shows the change log in an alert dialog with an OK button and a "do not show again" button, both
 * handled by this fragment's onClick. However the dialog closes, onDismiss or onCancel calls
 * recordDismissal, which stores the last shown version through ChangelogHelper. The negative
 * button also calls neverShowAgain before cancelling.
 */
package ru.selmemex.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import ru.selmemex.android.R;

import unnamed.ChangelogHelper;

public class ChangeLogDialogFragment
        extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Обработчик события создания диалога.
     *
     * @param savedInstanceState Состояние окна.
     * @return Диалоговое окно.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater =
                getActivity().getLayoutInflater();

        builder
                .setTitle(R.string.change_log)
                .setView(inflater
                        .inflate(
                                R.layout.change_log_dialog_fragment_view,
                                null))
                .setNegativeButton(
                        R.string.do_not_show_again,
                        this)
                .setPositiveButton(R.string.ok, this);

        return builder.create();
    }

    /**
     * Кнопки диалогового окна.
     *
     * @param dialog Диалоговое окно.
     * @param id     Кнопка.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int id) {

        if (null != dialog) {

            switch (id) {

                case DialogInterface.BUTTON_NEGATIVE:

                    final ChangelogHelper changelogHelper =
                            new ChangelogHelper(getActivity());

                    changelogHelper.neverShowAgain();

                    // cancel() rather than dismiss() makes onCancel run and then onDismiss, so
                    // recordDismissal is called twice on this path and saving must be harmless to
                    // repeat.
                    dialog.cancel();

                    break;

                case DialogInterface.BUTTON_POSITIVE:

                    dialog.dismiss();

                    break;
            }

        }
    }

    /**
     * Обработчик события закрытия диалога.
     *
     * @param dialog Диалоговое окно.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {

        // Covers the OK button and every other dismissal, so the current version is stored as
        // shown whenever the dialog closes.
        recordDismissal();

        super.onDismiss(dialog);

    }

    /**
     * Обработчик события отмены диалога.
     *
     * @param dialog Диалоговое окно.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {

        recordDismissal();

        super.onCancel(dialog);

    }

    /**
     * Запоминаем, что диалог был закрыт.
     */
    private void recordDismissal() {

        // getActivity returns null once the fragment is detached from its activity, and then
        // nothing is saved.
        if (getActivity() != null) {

            final ChangelogHelper changelogHelper =
                    new ChangelogHelper(getActivity());

            changelogHelper.saveLastShownVersion();

        }
    }
}
