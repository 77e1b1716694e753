package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base of every page item: position from layout, link/action, TLV fields 90-99, properties.
public class Element implements Selectable {
	public static final String KIND_ITEM = "item";
	public static final Object TYPE_BYTES = "bytes";
	public static final String defaultLink = null;
	public static final Object defaultStyle = "default";
	public static boolean rightToLeft = false;
	public static final TextRenderer textWrapper = new TextRenderer();

	public ItemScreen screen;
	public ItemScreen owner;
	public int flags;
	public short x;
	public int y;
	public short left;
	public int top;
	public short width;
	public int position;
	public short layoutX = Short.MIN_VALUE;
	public short layoutY = Short.MIN_VALUE;
	public short fixedX = Short.MIN_VALUE;
	public int indent;
	public short size;
	public int textStyle;
	public boolean laidOut;
	public boolean showSeparator = true;

	private boolean selectable;
	private boolean visible = true;
	private boolean enabled = true;
	private String link;
	private String target;
	private String name;
	private String kind;
	private String code;
	private String action;
	private String submitMethod;
	private String formMethod;
	private String filterKey;
	private String confirm;
	private String label;
	private String style;
	private Object type;
	private Object data;
	private Object payload;
	private Object contextOwner;
	private Object callback;
	private Hashtable properties;
	private Command command;

	public Element(ItemScreen screen, int flags) {
		this(screen, flags, true);
	}

	public Element(ItemScreen screen, int flags, boolean selectable) {
		this.screen = screen;
		this.owner = screen;
		this.flags = flags;
		this.selectable = selectable;
	}

	// Reads one page element: u8 kind, then its TLV fields (kinds: 1 text, 2 list item, 3 separator,
	// 4 value, 5 timestamp, 6 carousel, 7 script, 8 text field, 9 submit button).
	public static Element read(ItemScreen page, InputStream in) throws IOException {
		int kind = in.read();
		switch (kind) {
		case 1:
			return new TextItem(page, in);
		case 2:
			return new ListItem2(page, in);
		case 3:
			return new SeparatorItem(page, in);
		case 4:
			return new ValueItem(page, in);
		case 5:
			return new TimestampItem(page, in);
		case 6:
			return new Carousel(page, in);
		case 7:
			return new ByteStreamReader(page, in);
		case 8:
			return new PostComposer(page, in);
		case 9:
			return new ActionElement(page, in);
		default:
			if (kind < 0) {
				return null;
			}
			// unknown kind: skip its fields
			StreamUtil.readFields(in, new Element(page, 0));
			return null;
		}
	}

	// Drops the cached layout of the page items (after a language or font change).
	public static void reset() {
		Resources.reloadFonts();
		ItemScreen.invalidate();
	}

	public void readField(byte id, byte[] data) throws IOException {
		switch (id) {
		case 90:
			setLink(StringUtil.decodeUtf8(data));
			return;
		case 91:
			target = StringUtil.decodeUtf8(data);
			return;
		case 92:
			kind = StringUtil.decodeUtf8(data);
			return;
		case 93:
			action = StringUtil.decodeUtf8(data);
			return;
		case 94:
			formMethod = StringUtil.decodeUtf8(data);
			submitMethod = formMethod;
			return;
		case 95:
			filterKey = StringUtil.decodeUtf8(data);
			return;
		case 96:
			flags |= StreamUtil.toInt(data);
			return;
		case 97:
			confirm = StringUtil.decodeUtf8(data);
			return;
		default:
			return;
		}
	}

	public void setField(byte id, byte[] data) throws IOException {
		readField(id, data);
	}

	// Block layout: starts on a new line below the current one and takes the full width.
	public void layout(Font font, short x, int y, short left, int lineBottom, short width, int[] out) {
		this.x = left;
		this.y = x > left ? lineBottom : y;
		this.left = left;
		this.width = width;
		out[0] = left;
		out[1] = out[2] = this.y + getContentHeight();
	}

	// Layout with the item's own font; records the top used by containers.
	public void layout(short x, int y, int left, int lineBottom, short width, int[] out) {
		layout(getFont(), x, y, (short) left, lineBottom, width, out);
		top = this.y;
		laidOut = true;
	}

	public void paint(Graphics g, int left, int top, int height, int scrollY, boolean selected) {
	}

	public int getContentHeight() {
		return 0;
	}

	public int getHeight() {
		return getContentHeight();
	}

	public int getWidth() {
		return width;
	}

	public boolean containsPoint(int px, int py) {
		return py >= y && py < y + getHeight() && px >= x && px < left + width;
	}

	public Font getFont() {
		return Resources.font;
	}

	public boolean hasContent() {
		return visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		setVisible(visible, true);
	}

	public void setVisible(boolean visible, boolean relayout) {
		this.visible = visible;
		if (relayout && screen != null) {
			screen.onDone();
		}
	}

	public boolean isSelectable() {
		return selectable && visible && enabled && !StringUtil.isEmpty(link);
	}

	public void setEnabled(boolean enabled, boolean relayout) {
		this.enabled = enabled;
		if (relayout && screen != null) {
			screen.requestRepaint();
		}
	}

	public void setPosition(short x, short y) {
		layoutX = x;
		layoutY = y;
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	public Element setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	// Called when the item is selected with fire or a tap: confirm first if asked to.
	public void activate() {
		if (!StringUtil.isEmpty(confirm)) {
			showConfirm();
			return;
		}
		if (screen != null) {
			screen.handleItemCommand(this);
		}
	}

	public void showConfirm() {
		java.util.Vector commands = new java.util.Vector();
		commands.addElement(new MenuCommand(2, "Yes", 1, 0, this));
		commands.addElement(new MenuCommand(3, "No", 1, 1, null));
		screen.showDialog(StringUtil.defaultIfEmpty(confirm, Localizer.getString("Confirm?")), null, commands, 0);
	}

	public void attach() {
		laidOut = false;
	}

	public void close() {
		visible = false;
	}

	public void finish() {
		laidOut = false;
	}

	public void prepare() {
		laidOut = false;
	}

	public Element copy(String name) {
		Element e = duplicate(name);
		e.name = name;
		return e;
	}

	public Element duplicate(String name) {
		Element e = new Element(screen, flags, selectable);
		e.link = link;
		e.target = target;
		e.kind = kind;
		e.action = action;
		e.formMethod = formMethod;
		e.submitMethod = submitMethod;
		e.filterKey = filterKey;
		e.confirm = confirm;
		return e;
	}

	public Command getCommand() {
		if (command == null) {
			command = new MenuCommand(2, StringUtil.defaultIfEmpty(label, StringUtil.nullToEmpty(name)), 1, 0, this);
		}
		return command;
	}

	public TextItem getComponent() {
		return this instanceof TextItem ? (TextItem) this : null;
	}

	// the form action of a submitting item
	public String getText() {
		return action;
	}

	// the action of a compact menu command: choosing the command runs it
	public Element withLink(String link) {
		setLink(link);
		return this;
	}

	public String getValueString() {
		return getProperty("value");
	}

	// Writes this item as a form field: str16 name, str16 value.
	public void writeTo(OutputStream out) throws IOException {
		StreamUtil.writeBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty(getName())));
		StreamUtil.writeBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty(getValueString())));
	}

	public String getProperty(String key) {
		if (StringUtil.equalsMaybeIgnoreCase("visible", key, true)) {
			return visible ? "1" : "0";
		}
		if (StringUtil.equalsMaybeIgnoreCase("link", key, true)) {
			return link;
		}
		return properties == null ? null : (String) properties.get(key);
	}

	public void setProperty(String key, String value) {
		if (StringUtil.equalsMaybeIgnoreCase("visible", key, true)) {
			setVisible("1".equals(value) || "true".equals(value));
			return;
		}
		if (StringUtil.equalsMaybeIgnoreCase("link", key, true)) {
			setLink(value);
			return;
		}
		if (properties == null) {
			properties = new Hashtable();
		}
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public int getIntProperty(String key) {
		return StringUtil.parseInt(getProperty(key), 10, 0);
	}

	public void setIntProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public Element setLink(String link) {
		this.link = link;
		return this;
	}

	public String getLink() {
		return link;
	}

	public String getLinkTarget() {
		return link;
	}

	public String getUrl() {
		return link;
	}

	public void setUrl(String url) {
		this.link = url;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setId(String id) {
		this.name = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return name;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Element setLabel(String label) {
		this.label = label;
		return this;
	}

	public void setRightText(String text) {
		this.label = text;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void applyStyle(Object style) {
		this.style = style == null ? null : style.toString();
	}

	// a row whose $: key this phone cannot resolve is not shown
	public void setResolved(boolean resolved) {
		this.visible = resolved;
	}

	public String getSubmitMethod() {
		return submitMethod;
	}

	public String getFilterKey() {
		return filterKey;
	}

	public Object getData() {
		return data;
	}

	public void setMessage(TransferMessage message) {
		this.data = message;
	}

	public Object getPayload() {
		return payload;
	}

	public Element withPayload(Object payload) {
		this.payload = payload;
		return this;
	}

	public void setCallback(Object callback) {
		this.callback = callback;
		this.data = callback;
	}

	public Object setOwner(Object owner) {
		this.contextOwner = owner;
		if (data == null) {
			data = owner;
		}
		return this;
	}
}
