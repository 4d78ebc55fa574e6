// Stand-in for the push channel's merged lambdas: kind 3 is the app channel's handler, kind 4 the
// headless engine's.
package unnamed;

import android.content.Context;

import dev.selvezo.pult.PushHub;

public final class ChannelCallHandler implements MethodChannel.Handler {
    private final Object first;
    private final int kind;
    private final Object second;

    public ChannelCallHandler(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void onMethodCall(ChannelCall call, ReplyResult result) {
        if (kind == 3) PushHub.onAppCall((TwoArgFunction) first, (Context) second, call, result);
        else PushHub.onBackgroundCall((Context) first, (CallChannel) second, call, result);
    }
}
