// Stand-in for the token task's merged lambda of kind 5: answers the token.
package unnamed;

import dev.selvezo.pult.PushHub;

public final class ForwardingFunction implements OneArgFunction {
    private final CallResult result;

    public ForwardingFunction(int kind, CallResult result) {
        this.result = result;
    }

    @Override
    public Object apply(Object value) {
        return PushHub.onTokenSuccess(result, (String) value);
    }
}
