package unnamed;

/**
 * Called by WarningLabel when the user taps the label, just before the label hides itself.
 */
public interface WarningLabelListener {

    void onHideClicked();
}
