/*
 * Shows up to four recognised road signs in fixed slots inflated from one layout. Each call to
 * updateSigns maps the queue's recognitions by position onto the slots: matching entries are
 * refreshed, new ones replace the slot's sign, and empty positions are cleared and hidden. hideAll
 * clears every slot at once.
 */
package ru.selmemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.model.indication.SignView;

import unnamed.RecognitionQueue;

public class SignsView extends LinearLayout {

  /**
   * Exactly four slots, in on-screen order; they are filled by initSlots only outside edit mode,
   * so they stay null in the layout editor.
   */
  private final SignView[] signSlots = {null, null, null, null};

  public SignsView(Context context) {
    this(context, null);
  }

  public SignsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SignsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (!isInEditMode()) {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      layoutInflater.inflate(R.layout.signs_view, this);
      initSlots(context);
    }
  }

  private void initSlots(Context ctx) {
    setShowDividers(SHOW_DIVIDER_MIDDLE);
    setDividerDrawable(getResources().getDrawable(R.drawable.transparent_divider));
    signSlots[0] = (SignView) findViewById(R.id.firstSignSlot);
    signSlots[1] = (SignView) findViewById(R.id.secondSignSlot);
    signSlots[2] = (SignView) findViewById(R.id.thirdSignSlot);
    signSlots[3] = (SignView) findViewById(R.id.fourthSignSlot);
  }

  /**
   * Synchronized so overlapping calls cannot interleave slot changes. Recognitions past the fourth
   * are ignored; for example, with two recognitions slots 0 and 1 are updated while slots 2 and 3
   * are cleared and hidden.
   */
  public synchronized void updateSigns(RecognitionQueue signQueue) {
    List<RecognitionQueue.SignRecognition> signList = signQueue.getRecognitions();
    for (int i = 0; i < signSlots.length; i++) {
      SignView view = signSlots[i];
      if (i < signList.size() && signList.get(i) != null) {
        // Same sign as before: updateSign's result decides whether the slot is shown or hidden.
        if (signList.get(i).equals(view.getActiveSign())) {
          if (view.updateSign(getContext())) {
            view.setVisibility(VISIBLE);
          } else {
            view.setVisibility(INVISIBLE);
          }
        } else {
          view.setActiveSign(signList.get(i));
          // A visible slot keeps its current image until the next update
          if (view.getVisibility() != VISIBLE) {
            if (view.updateSign(getContext())) {
              view.setVisibility(VISIBLE);
            } else {
              view.setVisibility(INVISIBLE);
            }
          }
        }
      } else {
        // A slot with no recognition at its position loses its sign and is hidden if it was
        // showing.
        view.clearActiveSign();
        if (view.getVisibility() == VISIBLE) {
          view.setVisibility(INVISIBLE);
        }
      }
    }
  }

  public void hideAll() {
    for (int i = 0; i < signSlots.length; i++) {
      SignView view = signSlots[i];
      view.clearActiveSign();
      view.setVisibility(INVISIBLE);
    }
  }
}
