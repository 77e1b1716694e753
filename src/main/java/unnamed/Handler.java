package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Page script. Format: UTF-8 text lines. Lines before the first "@name" line form the main block, run when
 * the page has loaded (or when a push delivers a script). "@state<i>", "@params<t>", "@response<id>" and
 * "@link<key>" blocks run when a picker, the contact service, an SMS report or a "call" answer delivers values;
 * "$0".."$9" in a block are replaced by those values (url-encoded in the query of a page url: "moportal:Page?v=$0",
 * which the server url-decodes; as they are in an action's values). A line "call?key=\turl=\ttitle=" posts the url through the
 * browser service (sub 11) and runs "@link<key>" with its answer; "pickFriends?multi=1\tfilter=\tstate=<i>",
 * "pickContact?mask=\tparams=<t>", "pickContacts?params=<t>" open the pickers (the choice, JSON, is $0 of
 * "@state<i>"/"@params<t>"); "addContact?name=\temail=\tmobile=\thome=\twork=" writes a phone-book contact;
 * every other line is a page action run through the page's browser session.
 */
public final class Handler implements Runnable
{
    public static final class State
    {
        public int index;
        public String[] values = new String[10];
    }

    public static final class Params
    {
        public int type;
        public String[] args = new String[10];
    }

    public static final class Response
    {
        public int id;
        public String[] data = new String[10];
    }

    public State state = new State();
    public Params params = new Params();
    public Response response = new Response();

    private FormPage page;
    private Hashtable blocks = new Hashtable();
    private String linkBlock;
    private String linkValue;

    public Handler(FormPage page, ByteArrayInputStream in)
    {
        this.page = page;
        byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        parse(StringUtil.decodeUtf8(data));
        reset();
    }

    private void parse(String script)
    {
        String name = "";
        StringBuffer block = new StringBuffer();
        LineTokenizer lines = new LineTokenizer(StringUtil.nullToEmpty(script), "\n");
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken().trim();
            if (line.length() == 0)
            {
                continue;
            }
            if (line.charAt(0) == '@')
            {
                blocks.put(name, block.toString());
                name = line.substring(1).trim();
                block = new StringBuffer();
                continue;
            }
            if (block.length() > 0)
            {
                block.append("\r\n");
            }
            block.append(line);
        }
        blocks.put(name, block.toString());
    }

    public final void reset()
    {
        prepare();
        state.index = -1;
        params.type = -1;
        clear(state.values);
        clear(params.args);
    }

    public final void prepare()
    {
        response.id = -1;
        clear(response.data);
        linkBlock = null;
        linkValue = null;
    }

    private static void clear(String[] values)
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = null;
        }
    }

    public final void onLinkResult(PageLink link, String value)
    {
        synchronized (this)
        {
            prepare();
            linkBlock = "link" + link.key;
            linkValue = value;
            run();
        }
    }

    public final synchronized void run()
    {
        String name;
        String[] values;
        if (linkBlock != null)
        {
            name = linkBlock;
            values = new String[] { linkValue };
        }
        else if (response.id >= 0)
        {
            name = "response" + response.id;
            values = response.data;
        }
        else if (params.type >= 0)
        {
            name = "params" + params.type;
            values = params.args;
        }
        else if (state.index >= 0)
        {
            name = "state" + state.index;
            values = state.values;
        }
        else
        {
            name = "";
            values = null;
        }
        String block = (String) blocks.get(name);
        if (StringUtil.isEmpty(block))
        {
            return;
        }
        if (values != null)
        {
            StringBuffer lines = new StringBuffer();
            LineTokenizer tokens = new LineTokenizer(block, "\r\n");
            while (tokens.hasMoreTokens())
            {
                String line = tokens.nextToken();
                boolean url = line.lastIndexOf(':', line.indexOf('?')) >= 0;
                for (int i = 0; i < values.length; i++)
                {
                    String value = StringUtil.nullToEmpty(values[i]);
                    line = StringUtil.replaceAll(line, "$" + i, url ? StringUtil.urlEncode(value) : value);
                }
                lines.append(lines.length() > 0 ? "\r\n" : "").append(line);
            }
            block = lines.toString();
        }
        execute(block);
    }

    private void execute(String block)
    {
        BrowserSession session = page.browser;
        if (session == null)
        {
            return;
        }
        Vector actions = new Vector();
        LineTokenizer lines = new LineTokenizer(block, "\r\n");
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken();
            if (StringUtil.startsWithIgnoreCase(line, "call?"))
            {
                Hashtable kv = new Hashtable();
                StringUtil.parseKeyValues(line.substring("call?".length()), kv, "\t");
                // title = the page the call belongs to, url = the call; no key means no answer is expected
                session.submitForm(new PageLink((String) kv.get("key"), StringUtil.defaultIfEmpty((String) kv.get("title"), page.getUrl()),
                        page.resolveUrl((String) kv.get("url")), this, StringUtil.isEmpty((String) kv.get("key")) ? -2 : 0));
            }
            else if (StringUtil.startsWithIgnoreCase(line, "pickFriends?"))
            {
                Hashtable kv = new Hashtable();
                StringUtil.parseKeyValues(line.substring("pickFriends?".length()), kv, "\t");
                ChatInterface.getInstance().showFriendPicker("1".equals(kv.get("multi")), StringUtil.parseInt((String) kv.get("filter"), 10, 0),
                        new SelectionSet(), this, StringUtil.parseInt((String) kv.get("state"), 10, 0));
            }
            else if (StringUtil.startsWithIgnoreCase(line, "pickContact?"))
            {
                Hashtable kv = new Hashtable();
                StringUtil.parseKeyValues(line.substring("pickContact?".length()), kv, "\t");
                ContactFilter.pickContact(StringUtil.parseInt((String) kv.get("mask"), 10, 0), StringUtil.parseInt((String) kv.get("params"), 10, 0), this);
            }
            else if (StringUtil.startsWithIgnoreCase(line, "pickContacts?"))
            {
                Hashtable kv = new Hashtable();
                StringUtil.parseKeyValues(line.substring("pickContacts?".length()), kv, "\t");
                ContactFilter.pickContacts(StringUtil.parseInt((String) kv.get("params"), 10, 0), this);
            }
            else if (StringUtil.startsWithIgnoreCase(line, "addContact?"))
            {
                Hashtable kv = new Hashtable();
                StringUtil.parseKeyValues(line.substring("addContact?".length()), kv, "\t");
                PhoneLinkHandler.instance.addContact((String) kv.get("name"), (String) kv.get("email"), (String) kv.get("home"),
                        (String) kv.get("work"), (String) kv.get("mobile"));
            }
            else
            {
                actions.addElement(line);
            }
        }
        if (actions.isEmpty())
        {
            return;
        }
        StringBuffer url = new StringBuffer();
        for (int i = 0; i < actions.size(); i++)
        {
            if (i > 0)
            {
                url.append("\r\n");
            }
            url.append((String) actions.elementAt(i));
        }
        Page p = new Page();
        p.url = url.toString();
        MORANGE.logMessage("HS: " + p.url);
        session.processLines(page, p, true);
    }
}
