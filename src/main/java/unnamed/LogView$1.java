package unnamed;

import android.view.View;

class LogView$1 implements Runnable {
  final LogView logView;
  
  final StringBuilder builder;
  
  LogView$1(LogView paramLogView, StringBuilder paramStringBuilder) {
    this.logView = paramLogView;
    this.builder = paramStringBuilder;
  }
  
  @Override
  public void run() {
    if (logView.textView != null) {
      // Drops the last character of builder. An empty builder makes the end index -1 and throws.
      logView.textView.setText(builder.substring(0, builder.length() - 1));
      logView.textView.setVisibility(View.VISIBLE);
    } 
  }
}
