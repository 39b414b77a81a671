package ru.selbedex.mid.db.model;

/**
 * A legal-aid location within a country. The id is the country's, so every city of one country
 * shares it.
 */
public class City {
    private final long id;
    private final String name;

    public City(long countryId, String location) {
        this.id = countryId;
        this.name = location;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
