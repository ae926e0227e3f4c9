package ru.selmemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import roboguice.RoboGuice;

import ru.selmemex.android.model.object.Node;

import unnamed.NodeHistory;
import unnamed.NodeIndication;
import unnamed.NodeStatus;
import unnamed.NodeView;
import unnamed.Tracker;

// рисует панели предупреждений по узлам
public class NodesView extends LinearLayout {

	// объект - пустое место
	private static final NodeView placeholderNode = new NodeHistory(new Node(), new NodeStatus());

	// слоты для нод
	private final NodeView[] slots = new NodeView[] {
		null, null, null, null
	};

	// трекер
	private Tracker tracker;

	// конструкторы
	public NodesView(Context context) {
		super(context);
		init(context);
	}

	public NodesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NodesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// инициализация
	private void init(Context context) {

		// собираем разделитель для нод
		setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		setDividerDrawable(getResources().getDrawable(2130837681));

		// получаем трекер
		tracker = RoboGuice.getInjector(context).getInstance(Tracker.class);
	}

	// устанавливаем массив нод
	public synchronized void setNodes(List<? extends NodeView> nodes) {

		// проверяем, что текущие ноды всё ещё в списке, или удаляем
		for (int i = 0; i < slots.length; i++) {
			// Placeholder slots are skipped so that reservations made through reserveSlot survive
			// a refresh.
			if (slots[i] != null && slots[i] != placeholderNode) {

				// ищем ноду в массиве
				boolean foundHistory = false;
				for (NodeView nodeView : nodes) {
					// Nodes are matched by identity, not equals, so an equal but different
					// instance counts as gone.
					if (nodeView == slots[i]) {
						foundHistory = true;
						break;
					}
				}

				// если не нашли, то удаляем
				if (!foundHistory) {
					removeNode(slots[i]);
					releaseSlot(i);
				}
			}
		}

		// пробегаемся по нодам
		for (NodeView nodeView : nodes) {

			// если ещё не показана, то добавляем
			if (!nodeView.hasView()) {
				addNode(nodeView);
			}

			// обновляем
			if (nodeView.hasView()) {
				nodeView.updateView(getContext());
			}
		}
	}

	// резервирование места для ноды
	public synchronized int reserveSlot() {

		// ищем свободное место
		int slot = -1;
		// Takes the lowest free index. Returns -1 when all four slots are in use.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slot = i;
				break;
			}
		}

		// если нашли, то резервируем
		if (slot != -1) {
			// Marks the slot as taken without a node, so setNodes and addNode leave it alone.
			slots[slot] = placeholderNode;
		}

		return slot;
	}

	// освобождение места
	public synchronized void releaseSlot(int slot) {
		// Slot must be 0 to 3. Passing -1 from a failed reserveSlot throws
		// ArrayIndexOutOfBoundsException.
		slots[slot] = null;
	}

	// убираем указанные по индикации ноды
	public void removeIndicated(NodeIndication nodeIndication) {
		for (NodeHistory nodeHistory : nodeIndication.getHistories()) {
			// удаляем только отображаемые ноды
			if (nodeHistory.view != null) {
				removeNode(nodeHistory);
			}
		}
	}

	// удаляет выбраную ноду из показа
	private void removeNode(NodeView nodeView) {

		// убираем вью
		if (nodeView.hasView()) {
			removeView(nodeView.getView());
		}

		// освобождаем место
		synchronized (slots) {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] == nodeView) {
					releaseSlot(i);
					break;
				}
			}
		}

		nodeView.setView(null);
	}

	// добавляет ноду в список и показываем на экране
	private void addNode(NodeView nodeView) {

		// закрываем от остальных
		synchronized (slots) {

			// ищем свободно место
			int slot = reserveSlot();
			if (slot != -1) {
				// Replaces the placeholder with the real node before its view is created.
				slots[slot] = nodeView;

				// создаём его
				createNodeView(nodeView);

				// добавляем
				RelativeLayout.LayoutParams nodeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
				addView(nodeView.getView(), nodeParams);
			}
		}
	}

	// создаём ноду на основе указанной
	private View createNodeView(NodeView nodeView) {

		// раздуватель
		LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// создаём вьюху
		View nodeHistoryView = nodeView.createView(inflater, getContext());

		// событие на тык
		nodeHistoryView.setEnabled(true);
		nodeHistoryView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is tracked, so one touch counts once, not once per move.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tracker.trackEvent("warning_interaction");
				}
				// Returning false leaves the touch unconsumed, so the view's own handling still
				// runs.
				return false;
			}
		});

		return nodeHistoryView;
	}
}
