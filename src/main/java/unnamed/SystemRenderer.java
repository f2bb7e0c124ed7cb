package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** What the system told the assistant, and the instructions the user set for every chat. */
public class SystemRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isSystem() || message.content().isUserEditableContext();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        if (message.text().isBlank()) { return Result.DECLINED; }
        sink.section("System").append(MarkdownText.quoteNonCode(message.text()));
        return Result.HANDLED;
    }
}
