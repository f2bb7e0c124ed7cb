package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Takes the messages that meet any of its conditions and leaves them out of the Markdown: kinds
 * that are known, but that no earlier renderer wrote (empty ones, or tools' inner workings).
 */
public class ConditionalRenderer implements Renderer {

    private final List<Predicate<Message>> conditions = new ArrayList<>();

    public void addCondition(Predicate<Message> condition) {
        conditions.add(condition);
    }

    @Override
    public boolean canRender(Message message) {
        return conditions.stream().anyMatch(c -> c.test(message));
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        return Result.HANDLED;
    }
}
