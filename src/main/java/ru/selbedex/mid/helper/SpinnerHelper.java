package ru.selbedex.mid.helper;

import java.util.List;

import ru.selbedex.mid.db.model.country.CountrySimple;

/**
 * Maps between country ids and positions in a country spinner's list.
 */
public class SpinnerHelper {

    /**
     * 0 when the id is not in the list, so the result can always be selected.
     */
    public static int getPosition(List<CountrySimple> countries, int countryId) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getId() == countryId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 0 when the position is outside the list, e.g. -1 from an empty spinner.
     */
    public static int getIdByPosition(List<CountrySimple> countries, int position) {
        return position >= 0 && position < countries.size() ? countries.get(position).getId() : 0;
    }

    public static int getPositionOfDefaultCountry(List<CountrySimple> countries) {
        for (int i = 0; i < countries.size(); i++) {
            if (CountrySimple.getCountryCodeDefault().equals(countries.get(i).getCountryCode())) {
                return i;
            }
        }
        return 0;
    }
}
