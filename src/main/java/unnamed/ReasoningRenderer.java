/*
 * Writes an assistant's thoughts as one quoted "Thoughts" section, or a reasoning recap as a
 * single italic line.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** The assistant's thoughts, quoted, and the line that sums up how long it thought. */
public class ReasoningRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isAssistant() && (message.content().isThoughts() || message.content().isReasoningRecap());
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        // A recap gets no section label, only a blank line and its italic text.
        if (message.content().isReasoningRecap()) {
            sink.out().blankLine().append("_%s_", message.text()).newline();
            return Result.HANDLED;
        }
        // Thoughts collect in their own writer so quoteNonCode quotes them all at once; blankLine
        // does nothing on the empty writer, so no blank line precedes the first summary.
        final MarkdownWriter thoughts = new MarkdownWriter();
        if (message.content().thoughts() != null) {
            for (Message.Thought thought : message.content().thoughts()) {
                // A missing summary or content prints as "null" through String.valueOf.
                thoughts.blankLine().label(String.valueOf(thought.summary())).newline().blankLine();
                thoughts.append(MarkdownText.demoteHeadings(String.valueOf(thought.content()))).newline();
            }
        }
        sink.section("Thoughts").append(MarkdownText.quoteNonCode(thoughts.getText()));
        return Result.HANDLED;
    }
}
