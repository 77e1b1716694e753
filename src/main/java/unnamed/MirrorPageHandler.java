/*
 * Reacts to the result of the primary page load started by the network error screen's retry
 * thread. A non-null page means the network is reachable, so a pending user retry triggers the
 * default login. A null page falls back to the secondary session and URL with the same command
 * list, or reshows the owner's error screen when either secondary value is empty.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class MirrorPageHandler implements ResponseHandler
{

    private final NetworkErrorScreen owner;
    private final Vector commands;

    public MirrorPageHandler(NetworkErrorScreen owner, Vector commands)
    {
        this.owner = owner;
        this.commands = commands;
    }

    public final void onResponse(Object source, FormPage page, byte[] bodyData)
    {
        if (page != null && NetworkErrorScreen.loginWhenReachable)
        {
            MORANGE.instance.loginDefault(true);
        }
        if (page == null)
        {
            // no secondary server configured: show the error screen again
            if ((StringUtil.isEmpty(NetworkErrorScreen.rmaSecondary)) || (StringUtil.isEmpty(NetworkErrorScreen.rmwSecondary)))
            {
                owner.show((byte) 0);
                return;
            }
            BrowserSession s = new BrowserSession();
            // This fallback handler never starts a login; it only reshows the error screen when
            // the secondary load also yields no page.
            ResponseHandler h = new ResponseHandler()
            {

                private final MirrorPageHandler outer;

                {
                    outer = MirrorPageHandler.this;
                }

                public final void onResponse(Object source, FormPage page, byte[] bodyData)
                {
                    if (page == null)
                        getOwner(outer).show((byte) 0);
                }

                public final void onDone()
                {
                }
            };

            s.background = false;
            s.sessionId = NetworkErrorScreen.rmaSecondary;
            s.setListener(h);
            s.setCommands(commands, null, true);
            s.navigateBy((byte) 0);
            s.loadUrl(null, NetworkErrorScreen.rmwSecondary, 0, null);
        }
    }

    public final void onDone()
    {
    }

    public static NetworkErrorScreen getOwner(MirrorPageHandler outer)
    {
        return outer.owner;
    }
}
