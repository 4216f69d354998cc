/*
 * Volley request that parses the reply body as XML in parseNetworkResponse and builds a T from the
 * resulting document. On success the T goes to the listener; any failure becomes a ParseError for
 * the error listener.
 */
package dssl.client.network.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.w3c.dom.Document;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A Volley request for an XML document (a UPnP device description). The reply is parsed into a
 * DOM document and handed to T's constructor taking that Document.
 */
public class XmlRequest<T> extends Request<T> {
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public XmlRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded, and the resolver below answers every external
            // entity with an empty input, so a DOCTYPE that names another file or URL brings in
            // nothing.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.parse(new ByteArrayInputStream(response.data));
            // T needs a public constructor that takes a Document; if it has none, or if that
            // constructor throws, the catch below turns this into a ParseError just as it does for
            // malformed XML.
            T result = clazz.getConstructor(Document.class).newInstance(document);
            // The cache entry is derived from the reply's HTTP headers, so Volley's caching
            // follows what the server sent.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only for a successful parse; errors go to the error listener given to
        // the constructor.
        listener.onResponse(response);
    }
}
