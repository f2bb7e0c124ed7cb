/*
 * Writes code the assistant sent to a tool as a fenced block under a "Code" section.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** Code the assistant sent to a tool, such as python. */
public class CodeRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.author().isAssistant() && message.content().isCode();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        // Blank code writes nothing and reports DECLINED.
        if (message.text().isBlank()) { return Result.DECLINED; }
        final String language = message.content().language();
        // A language of "unknown" leaves the fence's info string empty; codeBlock picks a fence
        // longer than any backtick run.
        sink.section("Code").codeBlock(message.text(), "unknown".equals(language) ? "" : language);
        return Result.HANDLED;
    }
}
