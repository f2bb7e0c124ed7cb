package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** Text a tool handed the assistant as a source, such as a search result or a file. */
public class SourceRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isTool() && message.content().isText();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        if (message.text().isBlank()) { return Result.DECLINED; }
        sink.section("Source: " + message.author().rawName()).append(MarkdownText.quoteNonCode(message.text()));
        return Result.HANDLED;
    }
}
