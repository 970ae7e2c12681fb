/*
 * Holds the Person of one safety search row behind a plain getter and setter with no checks, so
 * the field may hold null.
 */
package jp.minodex.guide.list.item;

import jp.minodex.core.json.google.component.Person;

/**
 * One row of a safety search result: a person found in Person Finder.
 */
public class SafetyResultItem {
    private Person person;

    public Person getPerson() {
        return this.person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}
