/*
 * Connects a contact picker to a Handler. pickContact and pickContacts fetch the contact service
 * from ServiceRegistry and give it a new filter. That filter then receives contacts through
 * onEvent for one contact or onVector for several. Both callbacks build a SelectionSet of name,
 * email, mobile, office and home, put its string form in the handler's first argument with kind as
 * the type, and run the handler.
 */
package unnamed;

import java.util.Vector;

/**
 * Listener registered with the contact service; passes the picked
 * contacts to a handler as a string map.
 */
public final class ContactFilter implements ResultListener,
                                            VectorCallback
{

    /**
     * Bit set of required fields: 1 name, 2 email, 4 mobile, 8 home, 16 work. A mask of 3 requires
     * both name and email.
     */
    private int    mask;
    private int    kind;
    private Handler task;


    private ContactFilter(int mask,
                          int kind,
                          Handler task)
    {
        this.mask = mask;
        this.kind = kind;
        this.task = task;
    }

    public static void pickContact(int mask,
                                        int kind,
                                        Handler task)
    {
        ContactFilter filter = new ContactFilter(mask, kind, task);
        ContactInterface contactService =
                (ContactInterface) ServiceRegistry.get(
            "ContactInterface");
        // Without a registered contact service nothing happens, and the handler never runs.
        if (contactService != null)
        {
            contactService.pickContact(filter);
        }
    }

    public static void pickContacts(int kind,
                                      Handler task)
    {
        // Mask 0 requires no field, so onConfirm accepts every contact.
        ContactFilter filter = new ContactFilter(0, kind, task);
        ContactInterface contactService =
                (ContactInterface) ServiceRegistry.get(
            "ContactInterface");
        if (contactService != null)
        {
            contactService.pickContacts(filter);
        }
    }

    /**
     * A field fails only when its bit is in the mask and its value is empty; a field whose bit is
     * outside the mask passes.
     */
    private boolean matchesField(int criterion,
                                 String value)
    {
        // Rule out according to the criteria for each value set
        if (((mask & criterion) != 0) && StringUtil.isEmpty(value)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts a contact only if every field required by the mask is set.
     */
    public final boolean onConfirm(String email,
                                   String name,
                                   String mobile,
                                   String home,
                                   String work)
    {
        if (matchesField(1, name) &&
            matchesField(2, email) &&
            matchesField(4, mobile) &&
            matchesField(16, work) &&
            matchesField(8, home))
        {
            return true;
        }
        return false;
    }

    public final void onEvent(String email,
                              String name,
                              String mobile,
                              String home,
                              String work)
    {
        SelectionSet map = new SelectionSet();
        map.put("name", name);
        map.put("email", email);
        map.put("mobile", mobile);
        map.put("office", work);
        map.put("home", home);

        // Resets the handler, sets the type and first argument, and then runs it; onVector ends
        // with the same steps.
        task.reset();
        task.params.type = kind;
        task.params.args[0] = map.toString();
        task.run();
    }

    public final void onVector(Vector contacts)
    {
        SelectionSet map = new SelectionSet();
        for (int i = 0; i < contacts.size(); i++)
        {
            Contact c = (Contact) contacts.elementAt(i);
            // Each contact becomes its own map, added to one set whose string form the handler
            // receives.
            map.add(contactToMap(c));
        }
        task.reset();
        task.params.type = kind;
        task.params.args[0] = map.toString();
        task.run();
    }

    /**
     * The work field is stored under the key office, as in onEvent.
     */
    public static SelectionSet contactToMap(Contact c)
    {
        SelectionSet map = new SelectionSet();
        map.put("name",
                          c.getField(Contact.NAME));
        map.put("email",
                          c.getField(Contact.EMAIL));
        map.put("mobile", c.getField(Contact.MOBILE));
        map.put("office", c.getField(Contact.WORK));
        map.put("home", c.getField(Contact.HOME));
        return map;
    }
}
