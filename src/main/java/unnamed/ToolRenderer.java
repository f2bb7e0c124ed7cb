/*
 * Writes a tool's error as a warning callout under "Error", or its run output as a code block
 * under "Output".
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** What a tool gave back: the output of code it ran, or its error as a warning. */
public class ToolRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isTool() && (message.content().isExecutionOutput() || message.content().isSystemError());
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        // Declining lets a later renderer take a blank message.
        if (message.text().isBlank()) { return Result.DECLINED; }
        if (message.content().isSystemError()) {
            sink.section("Error").append(MarkdownText.toWarningCallout(message.text()));
        } else {
            // An empty language gives a bare fence, which MainTest expects as "```\n[1, 2,
            // 3]\n```".
            sink.section("Output").codeBlock(message.text(), "");
        }
        return Result.HANDLED;
    }
}
