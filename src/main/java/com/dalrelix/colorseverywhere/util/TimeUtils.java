/*
 * Converts media durations between text forms and numbers, and formats them as zero-padded clock
 * text. It handles colon strings such as 1:02:03, ISO 8601 periods such as PT1M30S (parsed with
 * Joda-Time), plain second counts and millisecond counts. Every method is static and stateless.
 * sumVideoDurations feeds the parsers into formatSeconds, and secondsToMillis falls back to
 * parseColonDuration when its input is not a plain integer. Most parsers catch failures, log them
 * through ErrorLogger and return zero or "0" instead of throwing.
 */
package com.dalrelix.colorseverywhere.util;

import android.text.TextUtils;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.model.YouTubeFile;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

public class TimeUtils {
    /**
     * Only one or two colons are recognised; any other count, including none, leaves seconds at 0
     * and returns "0". Example: "1:02:03" splits into 1, 2 and 3, giving 3600 + 120 + 3 = "3723".
     * A part that is not an integer is logged and also yields "0".
     */
    public static String colonTimeToSeconds(String str) {
        try {

            int counts = StringUtils.countMatches(str, ":");
            int seconds = 0;

            if (counts == 1) {

                String[] split = str.split(":");

                //none zero padded first number hence Interger not str
                int minutes = Integer.parseInt(split[0]);
                int secs = Integer.parseInt(split[1]);

                seconds = (minutes * 60) + secs;

            } else  if (counts == 2) {
                String[] split = str.split(":");

                //none zero padded first number hence Interger not str
                int hours = Integer.parseInt(split[0]);
                int minutes = Integer.parseInt(split[1]);
                int secs = Integer.parseInt(split[2]);


                seconds = ((hours * 3600)+(minutes * 60) + secs);

            }


            return String.valueOf(seconds);
        }catch (Exception e) {ErrorLogger.logException(e);}
        return "0";
    }

    /**
     * Days are folded in as 24 hours each; years, months and weeks are never read, and any
     * millisecond part is dropped. Example: "PT1H2M3S" gives hours 1, minutes 62, seconds 3723,
     * returned as "3723". Input the ISO parser rejects is logged and yields "0".
     */
    public static String isoDurationToSecondsText(String input)
    {
        Period p;
        try {
            p = ISOPeriodFormat.standard().parsePeriod(input);
            int hours = p.getDays() * 24 + p.getHours();
            int minutes = hours * 60 + p.getMinutes();
            int seconds = minutes * 60 + p.getSeconds();

            return String.valueOf(seconds);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return "0";
    }

    /**
     * Same arithmetic as isoDurationToSecondsText, but returns the int, with 0 for input the ISO
     * parser rejects.
     */
    public static int isoDurationToSeconds(String input)
    {

        Period p;
        try {
            p = ISOPeriodFormat.standard().parsePeriod(input);
            int hours = p.getDays() * 24 + p.getHours();
            int minutes = hours * 60 + p.getMinutes();
            int seconds = minutes * 60 + p.getSeconds();

            return seconds;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return 0;
    }

    /**
     * Each entry's getFilePath value is read as a duration, not a path: all digits means whole
     * seconds, and anything else goes through the ISO parser. Example: "90" plus "PT1M" totals 150
     * and formats as "02:30". Any exception, such as from a null list or entry, discards the sum
     * and returns "0" without logging.
     */
    public static String sumVideoDurations(ArrayList<YouTubeFile> filePaths) {
        int totalSeconds = 0;
        String result = "0";
        try {
            for (int i = 0; i < filePaths.size(); i++) {

                // The emptiness test comes first because TextUtils.isDigitsOnly reports true for
                // an empty string, and Integer.valueOf would then throw. An empty value instead
                // reaches the ISO parser, which logs and adds 0.
                if (!TextUtils.isEmpty(filePaths.get(i).getFilePath()) && TextUtils.isDigitsOnly(filePaths.get(i).getFilePath()))
                    totalSeconds += Integer.valueOf(filePaths.get(i).getFilePath());
                else
                    totalSeconds += isoDurationToSeconds(filePaths.get(i).getFilePath());
            }
            result = TimeUtils.formatSeconds(String.valueOf(totalSeconds));
        } catch (Exception e) {}
        return result;
    }

    /**
     * The format is chosen by length alone: more than five characters is read as h:m:s, otherwise
     * as m:s. Example: "01:01:10" (8 chars) gives 3670, and "59:59" gives 3599. A short string
     * with no colon, or a part that is not a number, is logged and returns 0, because the result
     * is assigned only after every part parses.
     */
    private static long parseColonDuration(String duration) {
        long durationInSeconds = 0;
        try {
            if (duration.length() > 5) {

                //must be 01:01:10
                String[] split = duration.split(":");

                //none zero padded first number hence Interger not str
                int hours = Integer.parseInt(split[0]);
                int minutes = Integer.parseInt(split[1]);
                int secs = Integer.parseInt(split[2]);


                durationInSeconds = hours * 3600 + (minutes * 60) + secs;

            } else {

                //must be 9:59 or 59:59
                String[] split = duration.split(":");

                //none zero padded first number hence Interger not str
                int minutes = Integer.parseInt(split[0]);
                int secs = Integer.parseInt(split[1]);


                durationInSeconds = (minutes * 60) + secs;
            }
        } catch (Exception e) { ErrorLogger.logException(e);}

        return durationInSeconds;
    }

    /**
     * Null or empty input returns 0. Plain integers are seconds, so "75" gives 75000. Anything
     * Integer.parseInt rejects, such as "1:15", is logged and re-read by parseColonDuration, so it
     * also gives 75000.
     */
    public static long secondsToMillis(String duration) {
        long result = 0;
        try {
            if (!TextUtils.isEmpty(duration)) result = (Integer.parseInt(duration) * 1000);

        } catch (Exception e) { ErrorLogger.logException(e); ErrorLogger.log("secondsToMillis called with : " + duration + " check in what cenarios that's happen");
            result = parseColonDuration(duration) * 1000;
        }

        return result;
    }

    /**
     * Rounds up to whole seconds and then adds one more. Example: 1500 ms gives ceil(1.5) + 1 = 3,
     * and exactly 1000 ms gives 2. Zero or negative input returns 0.
     */
    public static long roundUpSeconds(int milliseconds) {
        long result = 0;
        if (milliseconds > 0) {
            double secondsDouble = ((double) milliseconds / 1000);
            try {
                result = (long) Math.ceil(secondsDouble) + 1;
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        return result;
    }

    /**
     * Null, empty or non-integer text returns "0", and only the non-integer case is logged. Hours
     * are taken modulo 24, so whole days drop out: 90000 seconds (25 h) formats as "01:00:00".
     * Example: "3723" gives "01:02:03" and "45" gives "00:45".
     */
    public static String formatSeconds(String seconds) {
        int secondsInt;
        String configuredStr = "0";

        try {

            if (TextUtils.isEmpty(seconds)) return configuredStr;

            secondsInt = Integer.valueOf(seconds);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return configuredStr;
        }

        long millis = secondsInt * 1000;

        int secs = (int) (millis / 1000) % 60;

        int min = (int) ((millis / (1000 * 60)) % 60);
        int hour = (int) ((millis / (1000 * 60 * 60)) % 24);

        // The nested branches put a leading 0 before each field below 10, the same result as %02d.
        // Hours of 10 or more are written as they are, and the hour field is left out entirely
        // when it is 0.
        if (hour > 0) {
            if (secs < 10) {
                if (min < 10) {
                    if (hour >= 10)
                        configuredStr = String.format("%d:0%d:0%d", hour, min, secs);
                    else
                        configuredStr = String.format("0%d:0%d:0%d", hour, min, secs);
                } else {
                    if (hour >= 10)
                        configuredStr = String.format("%d:%d:0%d", hour, min, secs);
                    else
                        configuredStr = String.format("0%d:%d:0%d", hour, min, secs);
                }
            } else {
                if (min < 10) {
                    if (hour >= 10)
                        configuredStr = String.format("%d:0%d:%d", hour, min, secs);
                    else
                        configuredStr = String.format("0%d:0%d:%d", hour, min, secs);
                } else {
                    if (hour >= 10)
                        configuredStr = String.format("%d:%d:%d", hour, min, secs);
                    else
                        configuredStr = String.format("0%d:%d:%d", hour, min, secs);
                }
            }
        } else {
            if (secs < 10) {
                if (min < 10)
                    configuredStr = String.format("0%d:0%d", min, secs);
                else
                    configuredStr = String.format("%d:0%d", min, secs);
            } else {
                if (min < 10)
                    configuredStr = String.format("0%d:%d", min, secs);
                else
                    configuredStr = String.format("%d:%d", min, secs);
            }
        }

        return configuredStr;
    }

    /**
     * Truncates toward zero, so 119999 ms is 1 minute.
     */
    public static int millisToMinutes(long millis) {
        return (int) (millis / 60000);
    }

    /**
     * Same layout and modulo-24 hours as formatSeconds, but takes milliseconds directly with no
     * parse step; any leftover milliseconds are dropped. Example: 3723500 gives "01:02:03".
     */
    public static String formatMillis(long millis) {


        int secs = (int) (millis / 1000) % 60;
        int min = (int) ((millis / (1000 * 60)) % 60);
        int hour = (int) ((millis / (1000 * 60 * 60)) % 24);

        String configuredStr = "0";
        if (hour > 0) {
            if (secs < 10) {
                if (min < 10) {
                    if (hour < 10)
                        configuredStr = String.format("0%d:0%d:0%d", hour, min, secs);
                    else
                        configuredStr = String.format("%d:0%d:0%d", hour, min, secs);
                } else {
                    if (hour < 10)
                        configuredStr = String.format("0%d:%d:0%d", hour, min, secs);
                    else
                        configuredStr = String.format("%d:%d:0%d", hour, min, secs);
                }
            } else {
                if (min < 10) {
                    if (hour < 10)
                        configuredStr = String.format("0%d:0%d:%d", hour, min, secs);
                    else
                        configuredStr = String.format("%d:0%d:%d", hour, min, secs);
                } else {
                    if (hour < 10)
                        configuredStr = String.format("0%d:%d:%d", hour, min, secs);
                    else
                        configuredStr = String.format("%d:%d:%d", hour, min, secs);
                }
            }
        } else {
            if (secs < 10) {
                if (min < 10)
                    configuredStr = String.format("0%d:0%d", min, secs);
                else
                    configuredStr = String.format("%d:0%d", min, secs);
            } else {
                if (min < 10)
                    configuredStr = String.format("0%d:%d", min, secs);
                else
                    configuredStr = String.format("%d:%d", min, secs);
            }
        }

        return configuredStr;
    }

    /**
     * Writes clock text straight into the view. The hour branch always prints a literal 0 before
     * the hour, so 3723000 ms shows "01:02:03". Below one hour only minutes and seconds appear, so
     * 45000 ms shows "00:45".
     */
    public static void setDurationText(TextView durationTv, int millis) {
        int secs = (millis / 1000) % 60;
        int min = (millis / (1000 * 60)) % 60;
        int hour = (millis / (1000 * 60 * 60)) % 24;

        if (hour > 0) {
            if (secs < 10) {
                if (min < 10) {
                    durationTv.setText(String.format("0%d:0%d:0%d", hour, min, secs));
                } else {
                    durationTv.setText(String.format("0%d:%d:0%d", hour, min, secs));
                }
            } else {
                if (min < 10) {
                    durationTv.setText(String.format("0%d:0%d:%d", hour, min, secs));
                } else {
                    durationTv.setText(String.format("0%d:%d:%d", hour, min, secs));
                }
            }
        } else {
            if (secs < 10) {
                if (min < 10) {
                    durationTv.setText(String.format("0%d:0%d", min, secs));
                } else {
                    durationTv.setText(String.format("%d:0%d", min, secs));
                }
            } else {
                if (min < 10) {
                    durationTv.setText(String.format("0%d:%d", min, secs));
                } else {
                    durationTv.setText(String.format("%d:%d", min, secs));
                }
            }
        }
    }

    /**
     * Same branches as setDurationText, with the hour always written after a literal 0, but
     * returns the text instead of setting it on a view.
     */
    public static String formatDuration(int millis) {
        int secs = (millis / 1000) % 60;
        int min = (millis / (1000 * 60)) % 60;
        int hour = (millis / (1000 * 60 * 60)) % 24;

        String configuredStr = "0";
        if (hour > 0) {
            if (secs < 10) {
                if (min < 10) {
                    configuredStr = String.format("0%d:0%d:0%d", hour, min, secs);
                } else {
                    configuredStr = String.format("0%d:%d:0%d", hour, min, secs);
                }
            } else {
                if (min < 10) {
                    configuredStr = String.format("0%d:0%d:%d", hour, min, secs);
                } else {
                    configuredStr = String.format("0%d:%d:%d", hour, min, secs);
                }
            }
        } else {
            if (secs < 10) {
                if (min < 10) {
                    configuredStr = String.format("0%d:0%d", min, secs);
                } else {
                    configuredStr = String.format("%d:0%d", min, secs);
                }
            } else {
                if (min < 10) {
                    configuredStr = String.format("0%d:%d", min, secs);
                } else {
                    configuredStr = String.format("%d:%d", min, secs);
                }
            }
        }

        return configuredStr;
    }
}
