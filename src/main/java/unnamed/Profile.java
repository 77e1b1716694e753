package unnamed;

/** A profile value handed through EmptyListener (get/setProfile). */
public final class Profile {
}
