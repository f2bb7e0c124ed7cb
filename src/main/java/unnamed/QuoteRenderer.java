/*
 * Writes a tether_quote message as a quoted passage under a "Quote" section, then a quoted
 * attribution line.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** A passage quoted from a web page, with a link to the page. */
public class QuoteRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.content().isTetherQuote();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        if (message.text().isBlank()) { return Result.DECLINED; }
        final Message.Content content = message.content();
        sink.section("Quote").append(MarkdownText.quoteNonCode(message.text()));
        // link gives just the title when the URL is missing, or uses the URL as link text when the
        // title is blank.
        sink.out().append("> — ").link(content.title(), content.url()).newline();
        return Result.HANDLED;
    }
}
