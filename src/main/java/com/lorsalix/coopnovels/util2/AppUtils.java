/*
 * Static helpers for an Android app: checks for phone numbers, password length and six-digit
 * codes; byte-size, date, time and count formatting that fills string resources; px, dp and sp
 * conversion; version and screen queries; 32-character hex IDs built from UUIDs; and a Dialog
 * subclass that skips showing when its host is gone or closing. The methods share no state and can
 * be called in any order. Several read resources through the CoopApplication singleton instead of
 * a passed Context, so that instance must exist first. Calendar.getInstance and SimpleDateFormat
 * make every time helper use the default time zone.
 */
package com.lorsalix.coopnovels.util2;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.view.CoopApplication;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    //是否是有效的手机号格式
    public static boolean isValidPhone(String phone){
        if (TextUtils.isEmpty(phone)){
            return false;
        } else {
            // Matches exactly eleven characters: a leading 1, one character from the bracket
            // class, then nine digits. An empty or null phone returns false before any pattern is
            // compiled.
            return Pattern.compile("^1[3|4|5|7|8][0-9]{9}$").matcher(phone).matches();
        }
    }
    public static boolean isValidPasswordLength(String pwd){
        // Accepts lengths 8 through 24 inclusive. Null or empty fails the first test, so length()
        // is never called on null.
        return !TextUtils.isEmpty(pwd) && pwd.length() >= 8 && pwd.length() <= 24;
    }
    //是否是有效的手机号格式
    public static boolean isPhoneFormat(String phoneNumber){
        // Unlike isValidPhone there is no empty check, so phoneNumber must be non-null. The same
        // pattern is compiled again on each call.
        return Pattern.compile("^1[3|4|5|7|8][0-9]{9}$").matcher(phoneNumber).matches();
    }

    //是否是格式正确的短信验证码
    public static boolean isSixDigitCode(String smsCode){
        Pattern digitPattern = Pattern.compile("[0-9]*");
        Matcher matcher = digitPattern.matcher(smsCode);
        // The matcher is built before the emptiness test, so smsCode must be non-null. With the
        // length fixed at 6, only six ASCII digits pass: 012345 passes and 12a456 fails.
        return !TextUtils.isEmpty(smsCode) && smsCode.length() == 6 && matcher.matches();
    }

    //检查输入项是否非空
    public static boolean isNotEmpty(String string){
        return !TextUtils.isEmpty(string);
    }

    /**
     * Abstract no-argument callback; subclasses supply run.
     */
    public abstract static class Action {
        public abstract void run();
    }

    public static String formatByteSize(long size, int precision) {
        String precisionPattern = "%." + precision + "f";
        String result;
        // Thresholds are powers of 1024. Below 1024 the raw count is printed with no decimals.
        // With precision 1, 1536 bytes gives 1536 / 1024 = 1.5, printed as 1.5K. String.format
        // uses the default locale, so the decimal separator follows it.
        if (size < 1024) {
            result = size + "B";
        } else if (size < 1048576) {
            double temp = size * 1.0 / 1024;
            result = String.format(precisionPattern, temp) + "K";
        } else if (size < (1024 * 1024 * 1024)) {
            // Integer division by 1024 comes before the floating division, so the sub-kilobyte
            // remainder is dropped. With precision 1, 5,242,880 bytes becomes 5120, then 5.0,
            // giving 5.0MB.
            double temp = (size / 1024) * 1.0 / 1024;
            result = String.format(precisionPattern, temp) + "MB";
        } else {
            double temp = (size / 1024 / 1024) * 1.0 / 1024;
            result = String.format(precisionPattern, temp) + "GB";
        }
        return result;
    }

    /**
     * @param ctx 上下文
     * @return -1为获取失败
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = -1;
        try {
            // Reads the int versionCode. Any exception, such as a package-lookup failure, leaves
            // the -1 default.
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * @param ctx 上下文
     * @return 空字符为获取失败
     */
    public static String getVersionName(Context ctx) {
        String versionName = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // Null and empty versionName both end as the empty string, and a failure also leaves
            // the empty default, so this method never returns null.
            if(TextUtils.isEmpty(versionName) || versionName.length()<=0){
                return "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    public static int getScreenHeight(Activity ctx) {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        // getSize exists from API 13. Older devices fall back to getHeight, and both report
        // pixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            return size.y;
        } else {
            return display.getHeight();
        }
    }

    public static int getScreenWidth(Activity ctx) {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        // Width always uses getWidth, with no API branch unlike getScreenHeight.
        return display.getWidth();
    }

    public static int getStatusBarHeight() {
        Resources resources = CoopApplication.getInstance().getResources();
        // Looks up the platform's status_bar_height dimension. If the identifier is not found it
        // is 0, and getDimensionPixelSize then throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static int pxToDp(Context ctx, float pxValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest whole number. At
        // density 2.0, 45 px gives 22.5 + 0.5 = 23.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(Context ctx, float dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // At density 1.5, 10 dp gives 15.0 + 0.5, which truncates to 15.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToSp(Context ctx, float pxValue) {
        // scaledDensity includes the user's font-size setting, so unlike pxToDp the result changes
        // with that setting.
        final float fontScale = ctx.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int spToPx(Context ctx, float spValue) {
        final float fontScale = ctx.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static DecimalFormat createMinDigitsFormat(int digits, int minDigits) {
        StringBuilder sb = new StringBuilder();
        // The pattern is #0, plus a point and digits zeros when digits is at least 1. For example,
        // digits 2 gives #0.00.
        sb.append("#0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (digits >= 1) {
            sb.append(".");
            symbols.setDecimalSeparator('.');
            for (int i = 0; i < digits; i++) {
                sb.append("0");
            }
        }
        DecimalFormat format = new DecimalFormat(sb.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        // The US symbols passed to the constructor are replaced here by default-locale symbols.
        // Their decimal separator is forced to '.' only when digits is at least 1; other symbols
        // follow the device locale.
        format.setDecimalFormatSymbols(symbols);
        // Overrides the fraction minimum set by the pattern. With digits 2 and minDigits 0, 3.1
        // prints as 3.1 rather than 3.10, while 3.14159 still rounds to 3.14.
        format.setMinimumFractionDigits(minDigits);
        return format;
    }

    public static DecimalFormat createFixedDecimalFormat(int digits) {
        StringBuilder sb = new StringBuilder();
        sb.append("#0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (digits >= 1) {
            sb.append(".");
            symbols.setDecimalSeparator('.');
            for (int i = 0; i < digits; i++) {
                sb.append("0");
            }
        }
        // Fraction digits stay fixed at digits, so with digits 2 the value 3 prints as 3.00, and
        // digits 0 gives a whole-number pattern. Rounding is DecimalFormat's default half-even.
        DecimalFormat format = new DecimalFormat(sb.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        format.setDecimalFormatSymbols(symbols);
        return format;
    }

    public static String formatDate(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH) + 1;//因为返回的值是从0开始的,比如9月,返回的值是8
        int day = calendar.get(Calendar.DATE);
        String monthStr;
        String dayStr;
        if (month < 10) {
            monthStr = String.format("0%1$s", month);
        } else {
            monthStr = String.valueOf(month);
        }
        if (day < 10) {
            dayStr = String.format("0%1$s", day);
        } else {
            dayStr = String.valueOf(day);
        }
        // The result is year/MM/dd with month and day zero-padded. A MONTH of 8 and a DATE of 5
        // become 09 and 05.
        return String.format("%1$s/%2$s/%3$s", calendar.get(Calendar.YEAR), monthStr, dayStr);
    }

    public static String pad2(int value) {
        String result;
        // Values below 10 gain a leading zero, so 7 gives 07 and 12 stays 12.
        if (value < 10) {
            result = String.format("0%1$s", value);
        } else {
            result = String.valueOf(value);
        }
        return result;
    }

    // Pad with '0' to two digits.
    public static String pad2Digits(int value) {
        String result;
        // Gives the same result as pad2 for every input.
        if (value < 10) {
            result = String.format("0%1$s", value);
        } else {
            result = String.valueOf(value);
        }
        return result;
    }

    public static String formatDateYYMMDD(Context context, long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        String monthStr;
        String dayStr;
        if (month + 1 < 10) {
            monthStr = "0" + String.valueOf(month + 1);
        } else {
            monthStr = String.valueOf(month + 1);
        }
        if (day < 10) {
            dayStr = "0" + String.valueOf(day);
        } else {
            dayStr = String.valueOf(day);
        }
        // The resource format receives three strings in year, month, day order. Month and day are
        // two digits; the year is not padded.
        return String.format(context.getResources().getString(R.string.time_fmt_YYMMDD), String.valueOf(year), monthStr, dayStr);
    }

    public static String formatYearMonth(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);

        String monthStr;
        if (month + 1 < 10) {
            monthStr = "0" + String.valueOf(month + 1);
        } else {
            monthStr = String.valueOf(month + 1);
        }
        // Takes no Context and reads the format through the application singleton. The month is
        // zero-padded.
        return String.format(CoopApplication.getInstance().getResources().getString(R.string.time_fmt_YYMM), String.valueOf(year), monthStr);
    }

    public static String formatDateTimeMinutes(Context context, long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        String monthStr;
        String dayStr;
        String minuteStr;
        String hourStr;
        if (month + 1 < 10) {
            monthStr = "0" + String.valueOf(month + 1);
        } else {
            monthStr = String.valueOf(month + 1);
        }
        if (day < 10) {
            dayStr = "0" + day;
        } else {
            dayStr = String.valueOf(day);
        }
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = String.valueOf(minute);
        }
        if (hour < 10) {
            hourStr = "0" + hour;
        } else {
            hourStr = String.valueOf(hour);
        }
        // The hour comes from HOUR_OF_DAY, so it runs from 00 to 23. Every field except the year
        // is two digits.
        return String.format(context.getResources().getString(R.string.time_fmt_YYMMDD_HHMM), String.valueOf(year), monthStr, dayStr, hourStr, minuteStr);
    }

    public static String formatDuration(Context context, long time) {
        final long unitDay = 24 * 60 * 60 * 1000;
        final long unitHour = 60 * 60 * 1000;
        final long unitMinute = 60 * 1000;
        final long unitSec = 1000;
        // Units are taken from the total in steps. For 90 minutes, or 5,400,000 ms, day is 0, hour
        // is 1, and minute is (5,400,000 - 3,600,000) / 60,000 = 30.
        long day = time / unitDay;
        long hour = (time - day * 24 * 60 * 60 * 1000) / unitHour;
        long minute = (time - hour * 60 * 60 * 1000) / unitMinute;
        long second = (time - minute * 60 * 1000) / unitSec;
        StringBuilder sb = new StringBuilder();
        // At most two units are printed: the largest nonzero one and, if nonzero, the next smaller
        // one. Seconds never appear, so a span under one minute returns an empty string.
        if (day != 0) {
            sb.append(day);
            sb.append(context.getResources().getString(R.string.time_day));
            if (hour != 0) {
                sb.append(hour);
                sb.append(context.getResources().getString(R.string.time_hour));
            }
        } else if (hour != 0) {
            sb.append(hour);
            sb.append(context.getResources().getString(R.string.time_hour));
            if (minute != 0) {
                sb.append(minute);
                sb.append(context.getResources().getString(R.string.time_minute));
            }
        } else if (minute != 0) {
            sb.append(minute);
            sb.append(context.getResources().getString(R.string.time_minute));
        }
        return sb.toString();
    }

    public static String formatTimeSpan(Context ctx, long startTime, long endTime) {
        // A reversed span only prints a stack trace. The negative difference is still passed on to
        // formatDuration.
        if (startTime > endTime) {
            try {
                throw new Exception("startTime < endTime exception!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formatDuration(ctx, endTime - startTime);
    }

    public static String formatMonthDayTime(Context context, long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        String monthStr;
        String dayStr;
        String hourStr;
        String minuteStr;
        if (month + 1 < 10) {
            monthStr = "0" + (month + 1);
        } else {
            monthStr = String.valueOf(month + 1);
        }
        if (day < 10) {
            dayStr = "0" + day;
        } else {
            dayStr = String.valueOf(day);
        }
        if (hour < 10) {
            hourStr = "0" + hour;
        } else {
            hourStr = String.valueOf(hour);
        }
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = String.valueOf(minute);
        }
        // The resource takes month, day, hour and minute, each as two digits.
        return String.format(context.getString(R.string.time_fmt_MMDDHHMM), monthStr, dayStr, hourStr, minuteStr);
    }

    //return ex: 24:59:59
    public static String formatHms(long timeMillis) {
        // Hours do not wrap at 24, so large spans print three or more hour digits. 3,725,000 ms
        // gives 1 h, 2 min and 5 s, printed as 01:02:05.
        long hour = timeMillis / 1000 / 60 / 60;
        long minute = (timeMillis - hour * 60 * 60 * 1000) / 60 / 1000;
        long second = (timeMillis - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000;

        String hourStr;
        if (hour > 0 && hour < 10) {
            hourStr = "0" + String.valueOf(hour);
        } else {
            hourStr = String.valueOf(hour);
        }

        String minuteStr;
        if (minute > 0 && minute < 10) {
            minuteStr = "0" + String.valueOf(minute);
        } else {
            minuteStr = String.valueOf(minute);
        }

        String secondStr;
        if (second > 0 && second < 10) {
            secondStr = "0" + String.valueOf(second);
        } else {
            secondStr = String.valueOf(second);
        }

        // The padding branches above only pad values from 1 to 9, so these conditionals print zero
        // fields as 00.
        return (hour > 0 ? hourStr : "00") + ":" +
                (minute > 0 ? minuteStr : "00") + ":" +
                (second > 0 ? secondStr : "00");
    }

    //return ex: 59:59
    public static String formatMs(long timeMillis) {
        // Minutes do not wrap at 60, so 3,725,000 ms gives minute 62 and second 5, printed as
        // 62:05.
        long minute = timeMillis / 1000 / 60;
        long second = (timeMillis - minute * 60 * 1000) / 1000;

        String minuteStr;
        if (minute > 0 && minute < 10) {
            minuteStr = "0" + String.valueOf(minute);
        } else {
            minuteStr = String.valueOf(minute);
        }

        String secondStr;
        if (second > 0 && second < 10) {
            secondStr = "0" + String.valueOf(second);
        } else {
            secondStr = String.valueOf(second);
        }

        return (minute > 0 ? minuteStr : "00") + ":" +
                (second > 0 ? secondStr : "00");
    }

    public static String formatParsedDate(Context context, String parsedDate) {
        // Input must match yyyy-MM-dd HH:mm:ss and is read in the default time zone. On a parse
        // failure the method uses the current time instead of throwing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        long parsedMillis;
        try {
            parsedMillis = formatter.parse(parsedDate).getTime();
        } catch (ParseException e) {
            parsedMillis = System.currentTimeMillis();
            e.printStackTrace();
        }

        return formatMonthDayTime(context, parsedMillis);
    }

    public static long parseDateTime(String parsedDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        long parsedMillis;
        try {
            // Uses the same parse and fallback as formatParsedDate, but returns epoch
            // milliseconds.
            parsedMillis = formatter.parse(parsedDate).getTime();
        } catch (ParseException e) {
            parsedMillis = System.currentTimeMillis();
            e.printStackTrace();
        }

        return parsedMillis;
    }

    public static String formatRelativeTime(Context context, long time) {
        String resultStr = "";
        long currentTime = System.currentTimeMillis();
        long dif = currentTime - time;
        // Within 24 hours, a day of the year that differs from today's is reported as yesterday
        // before the elapsed-time branches run. This happens when that day is one less than
        // today's, or for any differing day when today is day 1 of the year.
        if (dif < 1000 * 60 * 60 * 24) {
            long today;
            long ctime;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(currentTime);
            today = c.get(Calendar.DAY_OF_YEAR);
            c.setTimeInMillis(time);
            ctime = c.get(Calendar.DAY_OF_YEAR);
            if (ctime != today && (today == ctime + 1 || today == 1)) {
                return context.getResources().getString(R.string.time_yesterday);
            }
        }
        // A difference of 150,000 ms is over a minute and under an hour, so it prints 2 followed
        // by the minutes-ago text. Times later than now give a negative dif and reach the now
        // branch unless the yesterday check matched.
        if (dif <= (60 * 1000)) {
            resultStr = context.getResources().getString(R.string.time_now);
        } else if (dif <= (60 * 60 * 1000)) {
            resultStr = String.valueOf(dif / 1000 / 60) +
                    context.getResources().getString(R.string.time_minutes_ago);
        } else if (dif <= (60 * 60 * 1000 * 24)) {
            resultStr = String.valueOf(dif / 1000 / 60 / 60) +
                    context.getResources().getString(R.string.time_hours_ago);
        } else {
            // Older times print year-month-day with no zero padding, unlike the other date
            // helpers.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            resultStr = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" +
                    c.get(Calendar.DAY_OF_MONTH);
        }
        return resultStr;
    }

    public static String formatRelativeTimeString(Context context, String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        long parsedMillis;
        try {
            parsedMillis = formatter.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable string is treated as the current time, which yields the now text.
            return formatRelativeTime(context, System.currentTimeMillis());
        }

        return formatRelativeTime(context, parsedMillis);
    }

    public static String formatYear(int year) {
        return year + CoopApplication.getInstance().getString(R.string.time_year);
    }

    public static String formatAmPm(int am) {
        // Any value other than Calendar.AM selects the pm text, not only Calendar.PM.
        if (am == Calendar.AM) {
            return CoopApplication.getInstance().getResources().getString(R.string.time_am);
        } else {
            return CoopApplication.getInstance().getResources().getString(R.string.time_pm);
        }
    }

    public static String formatDay(int day) {
        return day + CoopApplication.getInstance().getString(R.string.time_day);
    }

    public static String formatDayNumber(int day, boolean isAddDayStr) {
        String dayStr;
        if (day > 9) {
            dayStr = String.valueOf(day);
        } else {
            dayStr = "0" + String.valueOf(day);
        }

        if (isAddDayStr) {
            return dayStr + CoopApplication.getInstance().getString(R.string.time_day);
        } else {
            return dayStr;
        }
    }

    public static int parseDay(String day) {
        String dayStr = CoopApplication.getInstance().getString(R.string.time_day);
        // The day suffix is removed only when it appears after the first character. Anything else
        // left in the string makes Integer.valueOf throw NumberFormatException.
        if (day.indexOf(dayStr) > 0) {
            day = day.replace(dayStr, "");
        }
        return Integer.valueOf(day);
    }

    public static String formatHour(int hour) {
        return hour + CoopApplication.getInstance().getString(R.string.time_hour);
    }

    public static int parseHour(String hour) {
        String hourStr = CoopApplication.getInstance().getString(R.string.time_hour);
        // Follows the same rule as parseDay, using the hour suffix.
        if (hour.indexOf(hourStr) > 0) {
            hour = hour.replace(hourStr, "");
        }
        return Integer.valueOf(hour);
    }

    public static String formatMinute(int minute) {
        if (minute > 9) {
            return minute + CoopApplication.getInstance().getString(R.string.time_minute);
        } else {
            return "0" + minute + CoopApplication.getInstance().getString(R.string.time_minute);
        }
    }

    public static int parseMinute(String minute) {
        // One leading 0 is stripped first, so the zero-padded, suffixed form that formatMinute
        // produces for 5 parses back to 5.
        if (minute.indexOf("0") == 0) {
            minute = minute.substring(1, minute.length());
        }
        String minuteStr = CoopApplication.getInstance().getString(R.string.time_minute);
        if (minute.indexOf(minuteStr) > 0) {
            minute = minute.replace(minuteStr, "");
        }
        return Integer.valueOf(minute);
    }

    /**
     * 随机生成UUID
     */
    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        // toHexString drops leading zeros, so each half is right-padded with 0 to reach 16 and
        // then 32 characters. The result is always 32 uppercase hex characters, with the low 64
        // bits first.
        String str1 = Long.toHexString(uuid.getLeastSignificantBits());
        while (str1.length() < 16) {
            str1 = str1 + "0";
        }

        String str2 = str1 + Long.toHexString(uuid.getMostSignificantBits());
        while (str2.length() < 32) {
            str2 = str2 + "0";
        }
        return str2.toUpperCase();
    }

    /**
     * 根据内容生成UUID
     */
    public static String hashToUuid(String hashKey) {
        if (TextUtils.isEmpty(hashKey)) {
            return "";
        } else {
            // nameUUIDFromBytes builds an MD5 name-based UUID, so equal keys always give equal
            // strings. getBytes uses the platform default charset, and the layout matches
            // generateUuid.
            UUID uuid = UUID.nameUUIDFromBytes(hashKey.getBytes());
            String str1 = Long.toHexString(uuid.getLeastSignificantBits());
            while (str1.length() < 16) {
                str1 = str1 + "0";
            }

            String str2 = str1 + Long.toHexString(uuid.getMostSignificantBits());
            while (str2.length() < 32) {
                str2 = str2 + "0";
            }
            return str2.toUpperCase();
        }
    }

    /**
     * 格式形如 1.2万 / 5.7万
     */
    public static String formatCountPair(Context context, int count1, int count2) {
        //1、处理数量的单位换算
        String count1Str = "";
        String count2Str = "";
        DecimalFormat format = new DecimalFormat("0.0");
        // Counts below 10000 print unchanged. Larger ones are divided by 10000, shown with one
        // decimal and the 万 unit, so 12345 prints 1.2万 and 57000 prints 5.7万.
        if (count1 < 10000) {
            count1Str = String.valueOf(count1);
        } else {
            float count1Temp = count1 / 10000.0f;
            count1Str = format.format(count1Temp) + "万";
        }
        if (count2 < 10000) {
            count2Str = String.valueOf(count2);
        } else {
            float temp = count2 / 10000.0f;
            count2Str = format.format(temp) + "万";
        }
        // Fills the resource with the two converted strings in argument order.
        return String.format(context.getResources().getString(R.string.novel_section_label_fmt), count1Str, count2Str);
    }

    /**
     * 格式形如 1.2万 / 5.7万 / 500
     */
    public static String formatCountTriple(Context context, int count1, int count2, int count3) {
        //1、处理数量的单位换算
        String count1Str = "";
        String count2Str = "";
        String count3Str = "";
        DecimalFormat format = new DecimalFormat("0.0");
        if (count1 < 10000) {
            count1Str = String.valueOf(count1);
        } else {
            float count1Temp = count1 / 10000.0f;
            count1Str = format.format(count1Temp) + "万";
        }
        if (count2 < 10000) {
            count2Str = String.valueOf(count2);
        } else {
            float count2Temp = count2 / 10000.0f;
            count2Str = format.format(count2Temp) + "万";
        }
        if (count3 < 10000) {
            count3Str = String.valueOf(count3);
        } else {
            float count3Temp = count3 / 10000.0f;
            count3Str = format.format(count3Temp) + "万";
        }
        // Each of the three counts is converted by the same rule as formatCountPair, then all
        // three are passed in argument order.
        return String.format(context.getResources().getString(R.string.novel_stat_fmt), count1Str, count2Str, count3Str);
    }

    /**
     * 格式形如 1.2万 / 5.7万
     */
    public static String formatWanPair(String pattern, int count1, int count2) {
        //1、处理数量的单位换算
        String count1Str = "";
        String count2Str = "";
        DecimalFormat format = new DecimalFormat("0.0");
        if (count1 < 10000) {
            count1Str = String.valueOf(count1);
        } else {
            float temp = count1 / 10000.0f;
            count1Str = format.format(temp) + "万";
        }
        if (count2 < 10000) {
            count2Str = String.valueOf(count2);
        } else {
            float temp = count2 / 10000.0f;
            count2Str = format.format(temp) + "万";
        }
        // Uses the same conversion as formatCountPair, but the caller supplies the format pattern
        // instead of a resource.
        return String.format(pattern, count1Str, count2Str);
    }

    /**
     * 格式形如 作品 1.2万
     */
    public static String formatWanCount(String pattern, int count) {
        //1、处理数量的单位换算
        String countStr = "";
        DecimalFormat format = new DecimalFormat("0.0");
        if (count < 10000) {
            countStr = String.valueOf(count);
        } else {
            float temp = count / 10000.0f;
            countStr = format.format(temp) + "万";
        }
        return String.format(pattern, countStr);
    }

    //格式形如 1.2万
    public static String formatWanValue(int count) {
        String countStr;
        DecimalFormat format = new DecimalFormat("0.0");
        // Negative counts are below 10000, so they print unchanged.
        if (count < 10000) {
            countStr = String.valueOf(count);
        } else {
            float temp = count / 10000.0f;
            countStr = format.format(temp) + "万";
        }
        return countStr;
    }

    public static class GuardedDialog extends Dialog {
        /**
         * Held weakly so that show can tell whether the host context has been collected.
         */
        private WeakReference<Context> contextRef;

        public GuardedDialog(Context context) {
            super(context);
            contextRef = new WeakReference<>(context);
        }

        public GuardedDialog(Context context, int themeResId) {
            super(context, themeResId);
            contextRef = new WeakReference<>(context);
        }

        protected GuardedDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void show() {
            // Showing is skipped when the context has been collected or is the Application. It is
            // also skipped for an Activity that is finishing, or destroyed from API 17, where
            // isDestroyed exists. Any other context type goes on to a normal show.
            Context ctx = contextRef.get();
            if (ctx == null) {
                return;
            } else if (ctx instanceof Application) {
                return;
            } else if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                if (activity.isFinishing()) {
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && activity.isDestroyed()) {
                    return;
                }
            }
            super.show();
        }
    }
}
