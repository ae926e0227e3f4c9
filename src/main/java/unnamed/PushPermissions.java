package unnamed;

/**
 * Permissions related to push message receipt.
 */
public final class PushPermissions {
    /**
     * Custom permission so that only this app can read the corresponding messages.
     */
    public static final class C2dMessage {
        /**
         * Package-prefixed name, the form used for C2D message permissions.
         */
        public static final String C2D_MESSAGE_PERMISSION = "ru.selmemex.android.permission.C2D_MESSAGE";
    }
}
