// Stand-in for Flutter's EventChannel.EventSink.
package unnamed;

public interface qj {
    void a(Object event);
}
