/*
 * Turns the current JSON token into a date value for one attribute of the example set owned by the
 * specification whose ID is setID. The text is parsed with the given DateFormat and stored as
 * epoch milliseconds, while a JSON null marks the attribute missing. The same value is then
 * written again into every row created since this action became active, using the start index kept
 * in rowAffectionScope under this action and its setID. setSetID must run before trigger, because
 * both the creator lookup and the scope key depend on it.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

public class SetDateValueParseAction implements ParseAction {

    private static final long serialVersionUID = -8128697656087355057L;

    /**
     * Null until setSetID is called; getSetID unboxes it, so it has to be assigned first.
     */
    private Integer setID;
    private String attributeName;
    private DateFormat format;
    private PathElement[] path;

    public SetDateValueParseAction(String attributeName, DateFormat format, PathElement[] path) {
        this.attributeName = attributeName;
        this.format = format;
        this.path = path;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
                        Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope)
            throws IOException, UserError {
        // All writes go to the creator of the specification this action belongs to, keyed by
        // setID.
        ExampleSetCreator exampleSetCreator = creators.get(setID);
        boolean isNull = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL;

        // Read only on the non-null branches, so the placeholder 0 never reaches a creator.
        long value = 0;
        if (!isNull) {
            try {
                // DateFormat.parse(String) reads from the start of the text and throws
                // ParseException if nothing there matches; with a UTC "yyyy-MM-dd" format,
                // "1970-01-02" becomes 86400000.
                value = format.parse(jsonParser.getText()).toInstant().toEpochMilli();
            } catch (ParseException e) {
                // The error reports the attribute, the path rendered by Arrays.toString and the
                // raw token text.
                throw new UserError(null, e, "web_automation.wrong_date_format", attributeName, Arrays.toString(path),
                        jsonParser.getText());
            }
        }
        if (!isNull) {
            creators.get(setID).setValue(attributeName, value);
        } else {
            exampleSetCreator.setMissing(attributeName);
        }

        // propagate the value to all rows created since this action became active
        int rowsAffectedSince = rowAffectionScope.get(new Pair<>(this, setID));
        // With a stored start of 3 and a creator size of 5, rows 3 and 4 are reopened, rewritten
        // and committed in turn.
        for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
            exampleSetCreator.reopen(i);

            if (!isNull) {
                exampleSetCreator.setValue(attributeName, value);
            } else {
                exampleSetCreator.setMissing(attributeName);
            }
            exampleSetCreator.commit();
        }
    }

    /**
     * Uses the same fields as equals; path is left out, so actions that differ only in path hash
     * and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((setID == null) ? 0 : setID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SetDateValueParseAction other = (SetDateValueParseAction) obj;
        if (attributeName == null) {
            if (other.attributeName != null)
                return false;
        } else if (!attributeName.equals(other.attributeName))
            return false;
        if (format == null) {
            if (other.format != null)
                return false;
        } else if (!format.equals(other.format))
            return false;
        if (setID == null) {
            if (other.setID != null)
                return false;
        } else if (!setID.equals(other.setID))
            return false;
        return true;
    }

    @Override
    public String toString() {
        if (setID == null)
            return PathElement.toString(path) + " -> set date [" + attributeName + "]";
        // For example "... -> set date [created] in (7)" once an ID is assigned.
        return PathElement.toString(path) + " -> set date [" + attributeName + "] in (" + setID + ")";
    }

    @Override
    public PathElement[] getPath() {
        return path;
    }

    @Override
    public int getSetID() {
        return setID;
    }

    @Override
    public void setSetID(int id) {
        this.setID = id;
    }

    /**
     * The path array is copied but its elements and the format are shared, and setID is not
     * carried over, so the clone needs setSetID before use.
     */
    @Override
    public ParseAction clone() {
        return new SetDateValueParseAction(attributeName, format, Arrays.copyOf(path, path.length));
    }
}
