/*
 * Collects static string helpers for an Android client: two comparators for sorting strings that
 * contain numbers, file-size and zero-padded or hex number formatting, a fixed table mapping time
 * zone IDs to Russian display names, and small parsers for longs, ports and a version string. The
 * methods are independent of one another, except that the digit comparator checks its numbers with
 * isLongValue and the instance comparator delegates to its static twin. The only shared state is
 * the translation map, which the static initializer fills once when the class loads and which is
 * only read afterwards.
 */
package dssl.client.util;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and the class keeps no per-instance state, so callers use it through the
 * class name.
 */
public class StringUtils {
    /**
     * Sorts strings in natural order: text runs compare as strings and digit runs compare by
     * numeric value, so "a2" sorts before "a10".
     */
    public static class NumberAwareComparator implements Comparator<String> {

        /**
         * Each find() takes one run of non-digits followed by the digit run directly after it.
         * Either group may be empty, so the pattern also matches the empty string at the end of
         * the input.
         */
        private static final Pattern PATTERN = Pattern.compile("(\\D*)(\\d*)");

        @Override
        public int compare(String s1, String s2) {
            // Delegates to the static method so the same ordering can be used without creating a
            // comparator instance.
            return doCompare(s1, s2);
        }

        /**
         * Both strings must be non-null, because a Matcher cannot be built on null. Trace for "a2"
         * and "a10": the first runs are ("a","2") and ("a","10"), the texts are equal, and 2 < 10
         * returns a negative value before the loop ends.
         */
        public static int doCompare(final String s1, final String s2) {
            Matcher matcher1 = PATTERN.matcher(s1);
            Matcher matcher2 = PATTERN.matcher(s2);

            for (;;) {
                // Find next sub-sequence in the string and compare them
                if (!matcher1.find() || !matcher2.find()) {
                    // Reached when one of the strings has no more runs. If both are used up the
                    // result is 0. If only s1 is used up, s1 sorts first with -1. Otherwise s1
                    // sorts after s2 with 1.
                    int r = 1;
                    if (matcher1.hitEnd() && matcher2.hitEnd()) {
                        r = 0;
                    } else if (matcher1.hitEnd()) {
                        r = -1;
                    }
                    return r;
                }

                // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "B1" sorts
                // before "a1".
                int result = matcher1.group(1).compareTo(matcher2.group(1));
                if (result != 0) {
                    return result;
                }

                // text parts are equal - compare the numbers that follow them
                if (matcher1.group(2).length() == 0) {
                    // When the texts match, a run without digits sorts before one with digits:
                    // "file" against "file1" gives -1. If neither run has digits, the greedy text
                    // group has already consumed both strings to the end, so they are equal.
                    return matcher2.group(2).length() == 0 ? 0 : -1;
                } else if (matcher2.group(2).length() == 0) {
                    return 1;
                }
                // BigInteger keeps digit runs of any length exact and ignores leading zeros. "007"
                // and "7" therefore compare equal, and the loop goes on to the next run.
                BigInteger n1 = new BigInteger(matcher1.group(2));
                BigInteger n2 = new BigInteger(matcher2.group(2));
                result = n1.compareTo(n2);
                if (result != 0) {
                    return result;
                }
            }
        }
    }
    /**
     * Compares in two stages. First it compares the text left after removing every digit. Then it
     * compares all digits joined into one number, and a full string comparison breaks any
     * remaining tie. A null string counts as empty text with number 0.
     */
    public static class DigitalComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            // Removing the digits makes "cam2" and "cam10" both "cam", so the numeric stage alone
            // decides their order.
            String left = lhs != null ? lhs.replaceAll("[0-9]", "") : "";
            String right = rhs != null ? rhs.replaceAll("[0-9]", "") : "";
            int strCmp = left.compareTo(right);
            if (strCmp != 0)
                return strCmp;
            // All digits in the string are joined, wherever they appear: "a1b2" yields "12", the
            // same as "ab12".
            left = lhs != null ? lhs.replaceAll("[^0-9]", "") : "0";
            right = rhs != null ? rhs.replaceAll("[^0-9]", "") : "0";
            // Digit strings with no digits, or too long to fit in a long (for example 19 nines),
            // count as 0, so parseLong below cannot throw.
            if (left.length() == 0 || !isLongValue(left))
                left = "0";
            if (right.length() == 0 || !isLongValue(right))
                right = "0";
            Long leftLong = Long.parseLong(left);
            Long rightLong = Long.parseLong(right);
            // The numeric stage: "cam2" against "cam10" compares 2 with 10 and returns -1.
            if (leftLong > rightLong)
                return 1;
            else if (leftLong < rightLong)
                return -1;
            // Equal text and numbers do not mean equal strings. "a1b2" against "ab12" falls
            // through to compareTo, where '1' sorts before 'b', so distinct inputs still get a
            // consistent order. When a null is involved the result is 0 here.
            if (lhs != null && rhs != null)
                return lhs.compareTo(rhs);
            return 0;
        }
    }
    /**
     * Picks the largest power of 1024 that fits and scales the size to it. Any size of 0 or less
     * yields the plain string "0" with no unit.
     */
    public static String readableFileSize(long size) {
        if(size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Truncated base-1024 logarithm. For 1536, log10(1536)/log10(1024) is about 1.06, giving
        // 1, so the value becomes 1.5 with unit "KB". For 1000 the result is 0, giving "1,000 B".
        int digitGroups = (int) (Math.log10((double) size) / Math.log10(1024));
        // The pattern adds grouping and at most one fractional digit. DecimalFormat built from a
        // pattern uses the default locale, so the separators can differ by device.
        return new DecimalFormat("#,##0.#").format((double) size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    /**
     * Long.valueOf accepts an optional sign, so "+5" and "-5" pass. An empty string, a null, or a
     * value beyond the long range such as "9223372036854775808" makes it throw
     * NumberFormatException, and the method returns false.
     */
    public static boolean isLongValue(String v) {
        try {
            Long.valueOf(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * Returns exactly "digits" uppercase hex characters. toHex(255, 4) pads "FF" to "00FF".
     * Negative values start as eight two's-complement digits, so toHex(-1, 2) gives "FF".
     */
    public static String toHex(int value, int digits) {
        String hex = Integer.toHexString(value).toUpperCase();
        if (hex.length() < digits) {
            while (hex.length() < digits) {
                hex = "0" + hex;
            }
        } else if (hex.length() > digits) {
            // Longer results keep only the low-order digits: toHex(0x12345, 4) gives "2345".
            hex = hex.substring(hex.length() - digits);
        }
        return hex;
    }

    /**
     * Left-pads with zeros to three characters: 7 becomes "007" and 42 becomes "042". Values of
     * 100 or more come back unpadded, so 1234 stays "1234".
     */
    public static String threeDigitString(long value) {
        if (value == 0)
            return "000";
        else if (value < 10)
            return "00" + value;
        else if (value < 100)
            return "0" + value;
        return String.valueOf(value);
    }

    /**
     * Same idea with two characters: 5 becomes "05", and 10 or more is returned as is.
     */
    public static String twoDigitString(long value) {
        if (value == 0)
            return "00";
        else if (value < 10)
            return "0" + value;
        return String.valueOf(value);
    }

    /**
     * Maps zone IDs to Russian display names for only a subset of zones. Any ID not listed falls
     * back to itself in both lookup methods.
     */
    private static Map<String, String> ruTimezoneTranslations = new HashMap<>();
    static {
        // Keys must match the zone ID exactly, including case and underscores, because lookup is a
        // plain HashMap get.
        ruTimezoneTranslations.put("Africa/Ceuta","Африка/Сеута");
        ruTimezoneTranslations.put("Africa/Kinshasa","Африка/Киншаса");
        ruTimezoneTranslations.put("Africa/Lubumbashi","Африка/Лубуманши");
        ruTimezoneTranslations.put("America/Anchorage","Америка/Анкорейдж");
        ruTimezoneTranslations.put("America/Araguaina","Америка/Арагуайна");
        ruTimezoneTranslations.put("America/Argentina/La_Rioja","Америка/Аргентина/Ла Риойа");
        ruTimezoneTranslations.put("America/Argentina/Rio_Gallegos","Америка/Аргентина/Рио Галлегос");
        ruTimezoneTranslations.put("America/Argentina/Salta","Америка/Аргентина/Салта");
        ruTimezoneTranslations.put("America/Argentina/San_Juan","Америка/Аргентина/Сан Хуан");
        ruTimezoneTranslations.put("America/Argentina/San_Luis","Америка/Аргентина/Сан Льюис");
        ruTimezoneTranslations.put("America/Argentina/Tucuman","Америка/Аргентина/Тукуман");
        ruTimezoneTranslations.put("America/Argentina/Ushuaia","Америка/Аргентина/Ушуая");
        ruTimezoneTranslations.put("America/Bahia","Америка/Бахая");
        ruTimezoneTranslations.put("America/Bahia_Banderas","Америка/Бахая Бандерас");
        ruTimezoneTranslations.put("America/Belem","Америка/Белем");
        ruTimezoneTranslations.put("America/Blanc-Sablon","Америка/Бланк-Саблон");
        ruTimezoneTranslations.put("America/Boa_Vista","Америка/Боа Виста");
        ruTimezoneTranslations.put("America/Boise","Америка/Бойс");
        ruTimezoneTranslations.put("America/Cambridge_Bay","Америка/Кембридж Бей");
        ruTimezoneTranslations.put("America/Campo_Grande","Америка/Кампо Гранд");
        ruTimezoneTranslations.put("America/Cancun","Америка/Канхун");
        ruTimezoneTranslations.put("America/Chicago","Америка/Чикаго");
        ruTimezoneTranslations.put("America/Chihuahua","Америка/Чихуахуа");
        ruTimezoneTranslations.put("America/Creston","Америка/Крестон");
        ruTimezoneTranslations.put("America/Cuiaba","Америка/Куяба");
        ruTimezoneTranslations.put("America/Danmarkshavn","Америка/Данмаркшавн");
        ruTimezoneTranslations.put("America/Dawson","Америка/Доусон");
        ruTimezoneTranslations.put("America/Dawson_Creek","Америка/Доусон Крик");
        ruTimezoneTranslations.put("America/Denver","Америка/Денвер");
        ruTimezoneTranslations.put("America/Detroit","Америка/Детройт");
        ruTimezoneTranslations.put("America/Edmonton","Америка/Эдмонтон");
        ruTimezoneTranslations.put("America/Eirunepe","Америка/Эйрунепе");
        ruTimezoneTranslations.put("America/Fortaleza","Америка/Форталеза");
        ruTimezoneTranslations.put("America/Glace_Bay","Америка/Грейс Бей");
        ruTimezoneTranslations.put("America/Godthab","Америка/Годтаб");
        ruTimezoneTranslations.put("America/Goose_Bay","Америка/Гус Бей");
        ruTimezoneTranslations.put("America/Guayaquil","Америка/Гуайаквил");
        ruTimezoneTranslations.put("America/Halifax","Америка/Халифакс");
        ruTimezoneTranslations.put("America/Hermosillo","Америка/Хермосилло");
        ruTimezoneTranslations.put("America/Indiana/Knox","Америка/Индиана/Кнокс");
        ruTimezoneTranslations.put("America/Indiana/Marengo","Америка/Индиана/Маренго");
        ruTimezoneTranslations.put("America/Indiana/Petersburg","Америка/Индиана/Петербург");
        ruTimezoneTranslations.put("America/Indiana/Tell_City","Америка/Индиана/Телл-Сити");
        ruTimezoneTranslations.put("America/Indiana/Vevay","Америка/Индиана/Вивей");
        ruTimezoneTranslations.put("America/Indiana/Vincennes","Америка/Индиана/Винсеннес");
        ruTimezoneTranslations.put("America/Indiana/Winamac","Америка/Индиана/Винамак");
        ruTimezoneTranslations.put("America/Inuvik","Америка/Инувик");
        ruTimezoneTranslations.put("America/Iqaluit","Америка/Иквалит");
        ruTimezoneTranslations.put("America/Juneau","Америка/Джуноу");
        ruTimezoneTranslations.put("America/Kentucky/Monticello","Америка/Кентуки/Монтичелло");
        ruTimezoneTranslations.put("America/Los_Angeles","Америка/Лос Анджелес");
        ruTimezoneTranslations.put("America/Maceio","Америка/Масейо");
        ruTimezoneTranslations.put("America/Manaus","Америка/Манаус");
        ruTimezoneTranslations.put("America/Matamoros","Америка/Матаморос");
        ruTimezoneTranslations.put("America/Mazatlan","Америка/Мазатлан");
        ruTimezoneTranslations.put("America/Menominee","Америка/Меномини");
        ruTimezoneTranslations.put("America/Merida","Америка/Мерида");
        ruTimezoneTranslations.put("America/Mexico_City","Америка/Мексико Сити");
        ruTimezoneTranslations.put("America/Moncton","Америка/Монктон");
        ruTimezoneTranslations.put("America/Monterrey","Америка/Монтерри");
        ruTimezoneTranslations.put("America/New_York","Америка/Нью Йорк");
        ruTimezoneTranslations.put("America/Nipigon","Америка/Нипиго");
        ruTimezoneTranslations.put("America/Nome","Америка/Ном");
        ruTimezoneTranslations.put("America/Noronha","Америка/Норонха");
        ruTimezoneTranslations.put("America/North_Dakota/Beulah","Америка/Северная Дакота/Беула");
        ruTimezoneTranslations.put("America/North_Dakota/Center","Америка/Северная Дакота/Центр");
        ruTimezoneTranslations.put("America/North_Dakota/New_Salem","Америка/Северная Дакота/Нью Салем");
        ruTimezoneTranslations.put("America/Ojinaga","Америка/Оджинага");
        ruTimezoneTranslations.put("America/Pangnirtung","Америка/Пангниртунг");
        ruTimezoneTranslations.put("America/Phoenix","Америка/Феникс");
        ruTimezoneTranslations.put("America/Porto_Velho","Америка/Порто Вело");
        ruTimezoneTranslations.put("America/Rainy_River","Америка/Райни Ривер");
        ruTimezoneTranslations.put("America/Rankin_Inlet","Америка/Ранкин Инлет");
        ruTimezoneTranslations.put("America/Recife","Америка/Рецифе");
        ruTimezoneTranslations.put("America/Regina","Америка/Реджина");
        ruTimezoneTranslations.put("America/Resolute","Америка/Резолют");
        ruTimezoneTranslations.put("America/Rio_Branco","Америка/Рио Бранко");
        ruTimezoneTranslations.put("America/Santa_Isabel","Америка/Санта Изабель");
        ruTimezoneTranslations.put("America/Santarem","Америка/Сантарем");
        ruTimezoneTranslations.put("America/Santiago","Америка/Сантинаго");
        ruTimezoneTranslations.put("America/Sao_Paulo","Америка/Сао Пауло");
        ruTimezoneTranslations.put("America/Scoresbysund","Америка/Скорбисунд");
        ruTimezoneTranslations.put("America/Sitka","Америка/Ситка");
        ruTimezoneTranslations.put("America/St_Johns","Америка/Св Джонс");
        ruTimezoneTranslations.put("America/Swift_Current","Америка/Свифт Куррент");
        ruTimezoneTranslations.put("America/Thule","Америка/Туле");
        ruTimezoneTranslations.put("America/Thunder_Bay","Америка/Тандер Бей");
        ruTimezoneTranslations.put("America/Tijuana","Америка/Тихуана");
        ruTimezoneTranslations.put("America/Toronto","Америка/Торонто");
        ruTimezoneTranslations.put("America/Vancouver","Америка/Ванкувер");
        ruTimezoneTranslations.put("America/Whitehorse","Америка/Уайтхорс");
        ruTimezoneTranslations.put("America/Winnipeg","Америка/Виннипег");
        ruTimezoneTranslations.put("America/Yakutat","Америка/Йакутат");
        ruTimezoneTranslations.put("America/Yellowknife","Америка/Йеллоннайф");
        ruTimezoneTranslations.put("Antarctica/Casey","Антарктика/Кейси");
        ruTimezoneTranslations.put("Antarctica/Davis","Антарктика/Дэвид");
        ruTimezoneTranslations.put("Antarctica/DumontDUrville","Антарктика/Думонт Дурвиль");
        ruTimezoneTranslations.put("Antarctica/Macquarie","Антарктика/Макквайр");
        ruTimezoneTranslations.put("Antarctica/Mawson","Антарктика/Моусон");
        ruTimezoneTranslations.put("Antarctica/McMurdo","Антарктика/МакМурдо");
        ruTimezoneTranslations.put("Antarctica/Palmer","Антарктика/Пальмер");
        ruTimezoneTranslations.put("Antarctica/Rothera","Антарктика/Ротера");
        ruTimezoneTranslations.put("Antarctica/Syowa","Антарктика/Суова");
        ruTimezoneTranslations.put("Antarctica/Vostok","Антарктика/Восток");
        ruTimezoneTranslations.put("Asia/Almaty","Азия/Алматы");
        ruTimezoneTranslations.put("Asia/Anadyr","Азия/Анадыр");
        ruTimezoneTranslations.put("Asia/Aqtau","Азия/Актау");
        ruTimezoneTranslations.put("Asia/Aqtobe","Азия/Актобе");
        ruTimezoneTranslations.put("Asia/Choibalsan","Азия/Чойбалсан");
        ruTimezoneTranslations.put("Asia/Hovd","Азия/Ховд");
        ruTimezoneTranslations.put("Asia/Irkutsk","Азия/Иркутстк");
        ruTimezoneTranslations.put("Asia/Jakarta","Азия/Джакарта");
        ruTimezoneTranslations.put("Asia/Jayapura","Азия/Джаяпура");
        ruTimezoneTranslations.put("Asia/Kamchatka","Азия/Камчатка");
        ruTimezoneTranslations.put("Asia/Khandyga","Азия/Хандыга");
        ruTimezoneTranslations.put("Asia/Krasnoyarsk","Азия/Красноярск");
        ruTimezoneTranslations.put("Asia/Kuala_Lumpur","Азия/Каула Лумпур");
        ruTimezoneTranslations.put("Asia/Kuching","Азия/Кучинг");
        ruTimezoneTranslations.put("Asia/Magadan","Азия/Магадан");
        ruTimezoneTranslations.put("Asia/Makassar","Азия/Макассар");
        ruTimezoneTranslations.put("Asia/Novokuznetsk","Азия/Новокузнецк");
        ruTimezoneTranslations.put("Asia/Novosibirsk","Азия/Новосибирск");
        ruTimezoneTranslations.put("Asia/Omsk","Азия/Омск");
        ruTimezoneTranslations.put("Asia/Oral","Азия/Орал");
        ruTimezoneTranslations.put("Asia/Pontianak","Азия/Понтианак");
        ruTimezoneTranslations.put("Asia/Qyzylorda","Азия/Кызылорда");
        ruTimezoneTranslations.put("Asia/Sakhalin","Азия/Сахалин");
        ruTimezoneTranslations.put("Asia/Samarkand","Азия/Самарканд");
        ruTimezoneTranslations.put("Asia/Shanghai","Азия/Шанхай");
        ruTimezoneTranslations.put("Asia/Tashkent","Азия/Ташкент");
        ruTimezoneTranslations.put("Asia/Ulaanbaatar","Азия/Улан-Батор");
        ruTimezoneTranslations.put("Asia/Urumqi","Азия/Урумчи");
        ruTimezoneTranslations.put("Asia/Ust-Nera","Азия/Уст-Нера");
        ruTimezoneTranslations.put("Asia/Vladivostok","Азия/Владивосток");
        ruTimezoneTranslations.put("Asia/Yakutsk","Азия/Якутск");
        ruTimezoneTranslations.put("Asia/Yekaterinburg","Азия/Екатиренбург");
        ruTimezoneTranslations.put("Atlantic/Azores","Атлантика/Азорские острова");
        ruTimezoneTranslations.put("Atlantic/Canary","Атлантика/Канарские острова");
        ruTimezoneTranslations.put("Atlantic/Madeira","Атлантика/Мадейра");
        ruTimezoneTranslations.put("Australia/Adelaide","Австралия/Аделаида");
        ruTimezoneTranslations.put("Australia/Brisbane","Австралия/Брисбейн");
        ruTimezoneTranslations.put("Australia/Broken_Hill","Австралия/Брокен Хилл");
        ruTimezoneTranslations.put("Australia/Currie","Австралия/Карри");
        ruTimezoneTranslations.put("Australia/Darwin","Австралия/Дарвин");
        ruTimezoneTranslations.put("Australia/Hobart","Австралия/Хобарт");
        ruTimezoneTranslations.put("Australia/Lindeman","Австралия/Линдеман");
        ruTimezoneTranslations.put("Australia/Melbourne","Австралия/Мельбурн");
        ruTimezoneTranslations.put("Australia/Perth","Австралия/Перт");
        ruTimezoneTranslations.put("Australia/Sydney","Австралия/Сидней");
        ruTimezoneTranslations.put("Europe/Berlin","Европа/Берлин");
        ruTimezoneTranslations.put("Europe/Busingen","Европа/Бюзинген");
        ruTimezoneTranslations.put("Europe/Kaliningrad","Европа/Калининград");
        ruTimezoneTranslations.put("Europe/Kiev","Европа/Киев");
        ruTimezoneTranslations.put("Europe/Lisbon","Европа/Либсон");
        ruTimezoneTranslations.put("Europe/Madrid","Европа/Мадрид");
        ruTimezoneTranslations.put("Europe/Moscow","Европа/Москва");
        ruTimezoneTranslations.put("Europe/Samara","Европа/Самара");
        ruTimezoneTranslations.put("Europe/Simferopol","Европа/Симферополь");
        ruTimezoneTranslations.put("Europe/Uzhgorod","Европа/Ужгород");
        ruTimezoneTranslations.put("Europe/Volgograd","Европа/Волгоград");
        ruTimezoneTranslations.put("Europe/Zaporozhye","Европа/Запорожье");
        ruTimezoneTranslations.put("Pacific/Auckland","Тихий океан/Оклэнд");
        ruTimezoneTranslations.put("Pacific/Enderbury","Тихий океан/Эндербури");
        ruTimezoneTranslations.put("Pacific/Galapagos","Тихий океан/Галапагосские острова");
        ruTimezoneTranslations.put("Pacific/Honolulu","Тихий океан/Гонолулу");
        ruTimezoneTranslations.put("Pacific/Johnston","Тихий океан/Джонстон");
        ruTimezoneTranslations.put("Pacific/Kosrae","Тихий океан/Кусаие");
        ruTimezoneTranslations.put("Pacific/Kwajalein","Тихий океан/Кваджалейн");
        ruTimezoneTranslations.put("Pacific/Majuro","Тихий океан/Маджуро");
        ruTimezoneTranslations.put("Pacific/Midway","Тихий океан/Мидуэй");
        ruTimezoneTranslations.put("Pacific/Tahiti","Тихий океан/Таити");
        ruTimezoneTranslations.put("Pacific/Tarawa","Тихий океан/Тарава");
        ruTimezoneTranslations.put("Pacific/Wake","Тихий океан/Уэйк");
    }

    /**
     * Returns null for a null zone and the input unchanged for any language other than "ru". For
     * "ru", "Europe/Moscow" becomes its mapped name, and an unlisted ID such as "Europe/Paris"
     * comes back as given.
     */
    public static String getTimezoneTranslation(String timezone, String lang) {
        if (timezone == null) return null;
        // The language is compared with equals on lang itself, so lang must be non-null.
        Map<String, String> translations = lang.equals("ru") ? ruTimezoneTranslations : null;
        if (translations == null) return timezone;
        String value = ruTimezoneTranslations.get(timezone);
        return value != null ? value : timezone;
    }

    /**
     * List version of the lookup above, with the same null and language rules.
     */
    public static List<String> getTimezoneTranslation(List<String> timezone, String lang) {
        if (timezone == null) return null;
        Map<String, String> translations = lang.equals("ru") ? ruTimezoneTranslations : null;
        // For languages other than "ru" the caller's own list instance is returned, not a copy.
        if (translations == null) return timezone;
        // For "ru" a new list is built with the same size and order, and each entry is replaced by
        // its translation or kept as is.
        List<String> ret = new LinkedList<>();
        for (String item : timezone) {
            String value = ruTimezoneTranslations.get(item);
            ret.add(value != null ? value : item);
        }
        return ret;
    }

    /**
     * Folds characters as base-256 digits: "ab" gives 97*256 + 98 = 24930. The sum is kept in an
     * int and only widened to long on return, so for strings longer than a few characters the high
     * digits wrap around within 32 bits. The string must be non-null.
     */
    public static long getIdForString(String s) {
        int r = 0;
        for(int i = 0; i < s.length(); i++)
            r = r * 256 + (int)s.charAt(i);
        return r;
    }
    /**
     * Removes every non-digit from the version literal and parses the rest, so "4.1.51" becomes
     * 4151.
     */
    public static int getVersionNameAsInt() {
        String onlyDigits = "4.1.51".replaceAll("\\D+","");
        try {
            return Integer.parseInt(onlyDigits);
        } catch (NumberFormatException e) {
            // Reached only if no digits remain or the digits exceed the int range.
            return -1;
        }
    }

    /**
     * Encodes a string for POST (special process for <space> substitution with '%20'
     * @param utf String to encode as POST parameter
     * @return String with substituted <space> with '%20'
     */
    public static String encodeForPost(String utf) {
        try {
            // URLEncoder uses form encoding, which writes a space as "+". A literal "+" in the
            // input is already encoded as "%2B", so only spaces change here: "a b+c" becomes
            // "a+b%2Bc" and then "a%20b%2Bc". UTF-8 is a charset every Java platform must support,
            // so the fallback that returns the input unchanged is not expected to run.
            return URLEncoder.encode(utf, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            return utf;
        }
    }

    /**
     * An empty string selects defaultPort. Any other text must parse as an int, or
     * Integer.parseInt throws NumberFormatException to the caller.
     */
    public static int parsePort(@NonNull String port, int defaultPort) {
        int value = port.length() > 0 ? Integer.parseInt(port) : defaultPort;
        // Clamps to the TCP/UDP port range, and this applies to the default as well: "70000" gives
        // 65535 and "-5" gives 0.
        return Math.max(0, Math.min(value, 65535));
    }
}
