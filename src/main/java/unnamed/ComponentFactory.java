package unnamed;

/** An optional component (class morange.component.<name>.I listed in JAD property C) that creates its screen. */
public interface ComponentFactory {
    StatusListener createScreen();
}
