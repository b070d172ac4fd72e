package ble.session

object HomeJoinC25TransportJson {
    private val portableInteger = Regex("^-?(0|[1-9][0-9]{0,15})$")

    /**
     * True when the text breaks the medium structure rules or holds a number that is not an
     * integer JavaScript keeps exactly: a fraction, an exponent, -0 or a magnitude above 2^53 - 1.
     */
    fun hasPortableIntegerTypeViolation(text: String): Boolean {
        if (JsonStructureChecker.INSTANCE.violatesMediumJsonLimits(text)) return true
        var i = 0
        while (i < text.length) {
            if (text[i] == '"') {
                // Digits inside strings are not numbers.
                i++
                while (i < text.length && text[i] != '"') i += if (text[i] == '\\') 2 else 1
            } else if (text[i] == '-' || text[i] in '0'..'9') {
                val start = i
                while (i + 1 < text.length && text[i + 1] in "+-.eE0123456789") i++
                val token = text.substring(start, i + 1)
                if (!portableInteger.matches(token) || token == "-0" ||
                    token.removePrefix("-").toLong() > 9007199254740991L
                ) return true
            }
            i++
        }
        return false
    }
}
