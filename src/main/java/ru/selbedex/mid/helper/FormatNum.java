/*
 * Formats phone numbers for display: getPhone rewrites complete Russian numbers into "+7 (XXX)
 * XXX-XX-XX", and formatPhoneInput reformats partial user input step by step.
 */
package ru.selbedex.mid.helper;

public class FormatNum {
    public static String getPhone(String number) {
        if (number == null)
            return "";
        // A leading 7 gains "+" and a leading 8 becomes "+7". For example, "89161234567" turns
        // into "+79161234567" and then "+7 (916) 123-45-67". Any other length or prefix is
        // returned unchanged.
        if (number.length() == 11 && number.substring(0, 1).equals("7"))
            number = "+" + number;

        if (number.length() == 11 && number.substring(0, 1).equals("8"))
            number = "+7" + number.substring(1);

        if (number.length() == 12 && number.substring(0, 2).equals("+7"))
            number = number.substring(0, 2) + " (" + number.substring(2, 5) + ") " + number.substring(5, 8) + "-" + number.substring(8, 10) + "-" + number.substring(10, 12);
        return number;
    }

    public static String formatPhoneInput(String number) {
        // number must be non-null, and all non-digits are stripped. Input that does not start with
        // 7, or has more than 11 digits, is returned as "+" followed by the digits.
        String inputedNumber = number.replaceAll("[^\\d]", "");

        if (!inputedNumber.startsWith("7")) {
            return "+" + inputedNumber;
        }
        if (inputedNumber.length() > 11) {
            return "+" + inputedNumber;
        }

        if (inputedNumber.length() >= 1) {
            if (inputedNumber.charAt(0) == '7' || inputedNumber.charAt(0) == '8')
                inputedNumber = inputedNumber.substring(1);
        }
        if (inputedNumber.length() >= 1) {
            inputedNumber = "(" + inputedNumber;
        }
        // Separators go in at fixed positions of the growing string, so "9161234567" becomes
        // "(916) 123-45-67".
        if (inputedNumber.length() >= 4) {
            inputedNumber = inputedNumber.substring(0, 4) + ") " + inputedNumber.substring(4);
        }
        if (inputedNumber.length() >= 9) {
            inputedNumber = inputedNumber.substring(0, 9) + "-" + inputedNumber.substring(9);
        }
        if (inputedNumber.length() >= 12) {
            inputedNumber = inputedNumber.substring(0, 12) + "-" + inputedNumber.substring(12);
        }
        // A trailing separator is trimmed, at most twice, so partial input never ends on one. For
        // example, "7916" gives "(916) ", then "(916)", then "(916", which is returned as "+7
        // (916".
        if (inputedNumber.length() > 1) {
            String lastSymb = inputedNumber.substring(inputedNumber.length() - 1);
            try {
                Integer.parseInt(lastSymb);
            } catch (NumberFormatException nfe) {
                inputedNumber = inputedNumber.substring(0, inputedNumber.length() - 1);
            }
        }
        if (inputedNumber.length() > 3) {
            String lastSymb = inputedNumber.substring(inputedNumber.length() - 1);
            try {
                Integer.parseInt(lastSymb);
            } catch (NumberFormatException nfe) {
                inputedNumber = inputedNumber.substring(0, inputedNumber.length() - 1);
            }
        }

        return "+7 " + inputedNumber;
    }

}
