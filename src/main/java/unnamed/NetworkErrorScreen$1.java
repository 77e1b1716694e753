package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class NetworkErrorScreen$1 implements ResponseHandler
{

    private final NetworkErrorScreen owner;
    private final Vector items;

    public NetworkErrorScreen$1(NetworkErrorScreen paramNetworkErrorScreen, Vector paramVector)
    {
        owner = paramNetworkErrorScreen;
        items = paramVector;
    }

    public final void onResponse(Object paramObject, FormPage paramFormPage, byte[] paramArrayOfByte)
    {
        if (paramFormPage != null && NetworkErrorScreen.loginWhenReachable)
        {
            MORANGE.instance.loginDefault(true);
        }
        if (paramFormPage == null)
        {
            // no secondary server configured: show the error screen again
            if ((StringUtil.isEmpty(NetworkErrorScreen.rmaSecondary)) || (StringUtil.isEmpty(NetworkErrorScreen.rmwSecondary)))
            {
                owner.show((byte) 0);
                return;
            }
            BrowserSession s = new BrowserSession();
            ResponseHandler h = new ResponseHandler()
            {

                private final NetworkErrorScreen$1 outer;

                {
                    outer = NetworkErrorScreen$1.this;
                }

                public final void onResponse(Object paramObject, FormPage paramFormPage, byte[] paramArrayOfByte)
                {
                    if (paramFormPage == null)
                        getOwner(outer).show((byte) 0);
                }

                public final void onDone()
                {
                }
            };

            s.background = false;
            s.sessionId = NetworkErrorScreen.rmaSecondary;
            s.setListener(h);
            s.setCommands(items, null, true);
            s.navigateBy((byte) 0);
            s.loadUrl(null, NetworkErrorScreen.rmwSecondary, 0, null);
        }
    }

    public final void onDone()
    {
    }

    public static NetworkErrorScreen getOwner(NetworkErrorScreen$1 outer)
    {
        return outer.owner;
    }
}
