/*
 * Extends Jackson's ObjectMapper with helpers that narrow its IOException to the types their
 * callers declare: string conversions throw JsonMappingException, file writes
 * FileNotFoundException, and page data an unchecked IllegalStateException.
 */
package unnamed;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/** The app's JSON mapper: API bodies, the bridge, stored records and the page data. */
public final class JsonMapper extends ObjectMapper {

    public String toJson(Object value) throws JsonMappingException {
        try {
            return writeValueAsString(value);
        } catch (JsonMappingException e) {
            throw e;
        } catch (IOException e) {
            throw new JsonMappingException("Unable to write JSON", e);
        }
    }

    public <T> T fromJson(String json, Class<T> type) throws EOFException, JsonMappingException {
        try {
            return readValue(json, type);
        } catch (JsonMappingException e) {
            throw e;
        } catch (IOException e) {
            throw new JsonMappingException("Unable to read JSON", e);
        }
    }

    public <T> T read(File file, Class<T> type) throws IOException {
        return readValue(file, type);
    }

    public void write(File file, Object value) throws FileNotFoundException {
        try {
            writeValue(new FileOutputStream(file), value);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // initCause keeps the underlying error, as FileNotFoundException has no constructor
            // that takes a cause.
            throw (FileNotFoundException) new FileNotFoundException("Unable to write " + file).initCause(e);
        }
    }

    /** The page data JSON that a content page receives as __PLUK_DATA__. */
    public String getPageData(PageContext context) {
        try {
            // PageContext is written field by field, with storage inserted as JSON text rather
            // than as a quoted string.
            return writeValueAsString(context);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write page data", e);
        }
    }
}
