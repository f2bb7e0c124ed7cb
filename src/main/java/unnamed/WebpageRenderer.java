package unnamed;

import com.martiansoftware.chatkeeper.lib.Reporter;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** A web page a tool opened for the assistant: a link to it and its text, quoted. */
public class WebpageRenderer implements Renderer {

    @Override
    public boolean canRender(Message message) {
        return message.content().isSonicWebpage();
    }

    @Override
    public Result render(OutputSink sink, Message message, Conversation conversation, Reporter reporter) {
        final Message.Content content = message.content();
        if (content.url() == null) { return Result.DECLINED; }
        sink.section("Web page").link(content.title(), content.url()).appendDetail("(%s)", content.domain()).newline().blankLine();
        sink.out().append(MarkdownText.quoteNonCode(message.text()));
        return Result.HANDLED;
    }
}
