package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/**
 * A message that mixes text and images. The images stay in the export: each is named by its asset
 * pointer, and the reporter warns that it was not copied.
 */
public class ImageRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.content().isMultimodalText();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        final Message.Author author = message.author();
        final MarkdownWriter out = sink.section(author.isUser() ? "You" : author.isAssistant() ? "ChatGPT" : String.valueOf(author.rawName()));
        if (!message.text().isBlank()) {
            out.append(MarkdownText.demoteHeadings(message.text())).newline().blankLine();
        }
        for (String image : message.content().images()) {
            out.append("_[image: %s]_", image).newline();
            reporter.warn("image %s in \"%s\" is not copied", image, conversation.title());
        }
        return Result.HANDLED;
    }
}
