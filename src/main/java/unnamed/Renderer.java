package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/**
 * Writes one kind of message as Markdown.
 */
public interface Renderer {

    enum Result {
        /** The message is written (or deliberately left out); no other renderer gets it. */
        HANDLED,
        /** On a closer look the message was not for this renderer; the next one gets its turn. */
        DECLINED
    }

    boolean canRender(Message message);

    Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter);

    /** Forgets what was kept from the conversation before; called before each conversation. */
    default void reset() {
    }
}
