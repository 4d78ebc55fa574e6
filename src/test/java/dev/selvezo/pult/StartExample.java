package dev.selvezo.pult;

import java.util.Map;

import org.junit.Test;

/** The start: Robolectric hosts the app, this plays Dart's main for one round trip on two channels. */
public class StartExample extends AppTestBase {
    @Test
    public void start() {
        launch();
        Map<?, ?> info = (Map<?, ?>) call(Telemetry.CHANNEL, "info", null).value;
        Object enabled = call(PushHub.CHANNEL, "enabled", null).value;
        System.out.println("telemetry info: " + info);
        System.out.println("push enabled: " + enabled);
    }
}
