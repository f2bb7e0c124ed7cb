/*
 * Writes a user's plain-text message under a "You" section with its headings demoted, then ends it
 * with a newline; it never declines.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** What the user typed. */
public class TextRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isUser() && message.content().isText();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        sink.section("You").append(MarkdownText.demoteHeadings(message.text())).newline();
        return Result.HANDLED;
    }
}
