/*
 * Quotes what the browser tool displayed under a "Browser" section.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** What the browser tool showed the assistant. */
public class BrowserRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isTool() && message.content().isTetherBrowsingDisplay();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        // Blank text writes nothing and reports DECLINED; other text is quoted through
        // quoteNonCode.
        if (message.text().isBlank()) { return Result.DECLINED; }
        sink.section("Browser").append(MarkdownText.quoteNonCode(message.text()));
        return Result.HANDLED;
    }
}
