package unnamed;

/** An application module reachable through ServiceRegistry (the home screen module). */
public interface AppModule extends ChatSink {
}
