/*
 * An element that holds a single string value. The value is set through the "value" property or
 * stream field 2 and read back through getValueString, which returns an empty string when no value
 * has been set. The stream constructor sets the default link before reading the field records.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ValueItem extends Element implements Selectable, FieldReader {
	private String value;

	private ValueItem(ItemScreen parent) {
		super(parent, 0);
	}

	public final String getValueString() {
		return StringUtil.nullToEmpty(value);
	}

	public final void setProperty(String property, String value) {
		if (StringUtil.equalsMaybeIgnoreCase("value", property, true)) {
			this.value = value;
			return;
		} else {
			super.setProperty(property, value);
			return;
		}
	}

	public final Element duplicate(String name) {
		ValueItem duplicate = new ValueItem(screen);
		duplicate.value = value;
		return duplicate;
	}

	public ValueItem(ItemScreen parent, InputStream inputStream)
			throws IOException {
		this(parent);
		super.setLink(Element.defaultLink);
		StreamUtil.readFields(inputStream, this);
	}

	/**
	 * Field 1 sets the id and field 2 the value; any other field goes to the superclass.
	 */
	public final void readField(byte fieldId, byte[] data) throws IOException {
		switch (fieldId) {
		case 1:
			setId(StringUtil.decodeUtf8(data));
			return;
		case 2:
			value = StringUtil.decodeUtf8(data);
			return;
		default:
			super.readField(fieldId, data);
			return;
		}
	}
}
