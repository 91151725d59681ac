/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no registry serves:
 * only the members MessageStore calls. The phone supplies the implementation;
 * under MicroEmulator Connector.open("sms://...") finds none, so every purchase is refused.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
