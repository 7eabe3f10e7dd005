/*
 * Represents a data element in the tok:timestamp namespace holding an optional Date;
 * TimestampProvider creates it.
 */
package tv.tok.xmpp.timestamp;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * This class represents the xmpp data tok:timestamp element.
 * To create this element, use {@link TimestampProvider}
 */
public class TimestampElement implements ExtensionElement {
  @Override
  public CharSequence toXML() {
    return buildXml();
  }

  Date timestamp;

  TimestampElement() {
  }

  public Date getTimestamp() {
    return this.timestamp;
  }

  @Override
  public String getElementName() {
    return "data";
  }

  @Override
  public String getNamespace() {
    return "tok:timestamp";
  }

  public final String buildXml() {
    XmlStringBuilder builder = new XmlStringBuilder(this);
    if (this.timestamp != null) {
      // getTime is in milliseconds and the attribute in microseconds, so a Date at 1500 ms is
      // written as 1500000, matching the provider's division by 1000.
      builder.attribute("timestamp", String.valueOf(this.timestamp.getTime() * 1000L));
    }
    // With a null timestamp the element is written with no attribute.
    builder.closeEmptyElement();
    return builder.toString();
  }
}
