/*
 * Writes an assistant's text answer under a "ChatGPT" section label.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** The assistant's answers, with their citations and sources. An empty answer leaves no trace. */
public class AssistantRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isAssistant() && message.content().isText();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        // A blank answer writes no section at all, yet still reports HANDLED rather than DECLINED.
        if (!message.text().isBlank()) {
            sink.section("ChatGPT").append(MarkdownText.demoteHeadings(MarkdownText.toMarkdown(message))).newline();
        }
        return Result.HANDLED;
    }
}
