// Stand-in for the quiz-subjects API: answers the subjects list kept in stubs/stubserver/quiz_subjects.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A GET answers the JSON array of {@code {"subject", "imgUrl"}} objects that SubjectSelectionActivity parses:
 * the data file without its first line, the comment that says what it is.
 */
class QuizSubjects implements HttpHandler {
    static final Path DATA = Path.of("stubs", "stubserver", "quiz_subjects.json");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServers.answer(exchange, 200, "application/json", Files.readString(DATA).replaceFirst("^//[^\n]*\n", ""));
    }
}
