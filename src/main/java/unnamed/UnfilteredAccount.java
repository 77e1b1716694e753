package unnamed;

// Marks accounts list rows that every filter of AccountsScreen keeps.
public interface UnfilteredAccount {
}
