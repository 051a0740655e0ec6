// Stand-in for the robot (a device): its controller, the "minion", as the app reaches it over the
// Bluetooth link. It reads each command line the app sends and answers with the JSON the app reads,
// computed from the commands it has received and a floor profile it holds.
package robot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Minion {

    static final double MILLIMETRE = 1 / 25.4;

    /** Encoder counts per inch of travel. */
    final double countsPerInch;
    /** Distance between the feet of each longitudinal sensor, in inches. */
    final double base;
    /** Longitudinal sensors first, one base apart; with two or more, the last is transverse. */
    final String[] serialNumbers;

    long count;
    long target;
    double power;
    /** How far a FLIP has walked, in inches. */
    double walked;
    /** How high a FLIP's foot is lifted, in inches. */
    double lift;
    /** A FLIP turns about at each step: on the left foot, the one commanded without "r", it reads reversed. */
    boolean reversed;
    InputStream commands;

    public Minion(double countsPerInch, double base, String... serialNumbers) {
        this.countsPerInch = countsPerInch;
        this.base = base;
        this.serialNumbers = serialNumbers;
    }

    /** The floor's height, in inches, at a distance along the line, in inches. */
    public static double floor(double x) {
        return 0.25 * Math.sin(2 * Math.PI * x / 240) + 0.1 * Math.sin(2 * Math.PI * x / 55);
    }

    /** The floor's cross slope, as a tangent, at a distance along the line, in inches. */
    public static double crossSlope(double x) {
        return 0.004 * Math.cos(2 * Math.PI * x / 300);
    }

    /** How far along the line the robot stands, in inches. */
    public synchronized double position() {
        return count / countsPerInch + walked;
    }

    /** The angle, in degrees, that sensor i reads where the robot stands. */
    public synchronized double degrees(int i) {
        double x = position();
        if (i == serialNumbers.length - 1 && serialNumbers.length > 1)
            return Math.toDegrees(Math.atan(crossSlope(x)));
        double foot = x + i * base;
        double rise = floor(foot + base) - floor(foot);
        return Math.toDegrees(Math.atan2((reversed ? -rise : rise) + (i == 0 ? lift : 0), base));
    }

    /**
     * The answer to one command, or null for none.
     */
    public synchronized String answer(String command) {
        String[] words = command.trim().split("\\s+");
        String verb = words[0].startsWith("r") && !words[0].equals("report") && !words[0].equals("reset")
                ? words[0].substring(1) : words[0];
        switch (verb) {
            case "dark":
                return null;
            case "report":
                return String.format(Locale.ROOT, "{\"report\":\"minion %s count %d\"}", String.join(" ", serialNumbers), count);
            case "reset":
                count = 0;
                target = 0;
                walked = 0;
                break;
            case "launch":
            case "cruise":
            case "arrive":
                power = words.length > 1 ? Double.parseDouble(words[1]) : 0;
                target = words.length > 2 ? Long.parseLong(words[2]) : count;
                drive();
                break;
            case "stop":
                power = 0;
                break;
            case "walking":
                reversed = !words[0].startsWith("r");
                lift = 20 * MILLIMETRE;
                break;
            case "shuffle":
                double lowered = Math.min(lift, 4 * MILLIMETRE);
                lift -= lowered;
                walked += base * lowered / (20 * MILLIMETRE);
                break;
            case "plant":
                lift = 0;
                walked = Math.round(walked / base) * base;
                break;
            default:
                break;
        }
        return reading();
    }

    /** Moves toward the target at the commanded power, at most an inch a poll at full power. */
    void drive() {
        long step = (long) Math.ceil(power * countsPerInch);
        if (power > 0 && count < target)
            count = Math.min(target, count + step);
    }

    String reading() {
        StringBuilder json = new StringBuilder("{\"inclinometers\":[");
        for (int i = 0; i < serialNumbers.length; i++) {
            double degrees = degrees(i);
            json.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "\"0%s,%.1f,%.4f,%.5f\"",
                    serialNumbers[i], 21.0, degrees / 90.0, degrees));
        }
        return json.append("],\"count\":").append(count).append('}').toString();
    }

    /**
     * Answers the commands read from one stream on the other, a line each, until detached.
     */
    public void attach(InputStream commands, OutputStream answers) {
        this.commands = commands;
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(commands, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String answer = answer(line);
                    if (answer != null) {
                        answers.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                        answers.flush();
                    }
                }
            } catch (IOException e) {
                // The link is gone.
            }
        }, "minion");
        thread.setDaemon(true);
        thread.start();
    }

    /** Breaks the link, as a robot out of range: it hears no more commands. */
    public void detach() {
        try {
            commands.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
