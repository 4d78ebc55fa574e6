// Stand-in for the token task's merged listener lambdas: kind 3 forwards a success, kind 4
// answers a failure.
package unnamed;

import dev.selvezo.pult.PushHub;

public final class TaskListener {
    private final int kind;
    private final Object target;

    public TaskListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onSuccess(Object value) {
        if (kind == 3) PushHub.onTokenResult((ForwardingFunction) target, value);
    }

    public void onFailure(Exception failure) {
        if (kind == 4) PushHub.onTokenFailure((CallResult) target, failure);
    }
}
