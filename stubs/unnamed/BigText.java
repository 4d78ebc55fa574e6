// Stand-in for AndroidX's NotificationCompat.BigTextStyle.
package unnamed;

public final class BigText {
    public CharSequence bigText;
}
