/* Stand-in for JSR-120's TextMessage (see MessageConnection): only the member MessageStore calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
