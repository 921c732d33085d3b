package de.drariren.panstar.sdk.saml.configuration.metadata;

import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ParserPool with a customizable DocumentBuilderSupplier enabling further configuration whenever a DocumentBuilder is needed.
 */
@SuppressWarnings("squid:S1941")
public class CustomParserPool implements ParserPool
{

  /**
   * This caps only the idle builders kept for reuse; builders returned beyond it are dropped.
   */
  private static final int MAX_DOCUMENT_BUILDER_POOL_SIZE = 100;

  private Supplier<DocumentBuilder> documentBuilderSupplier = XmlUtils::getDocumentBuilder;

  /**
   * The concurrent deque lets threads take and return builders without locking.
   */
  Queue<DocumentBuilder> availableBuilder = new ConcurrentLinkedDeque<>();

  /**
   * Get a document builder from the pool. Must be returned after use by calling {@link #returnBuilder(DocumentBuilder)}
   *
   * @return a document builder
   */
  @Nonnull
  public DocumentBuilder getBuilder()
  {
    // An empty pool never blocks: a new builder comes from the supplier, so builders in use are
    // unbounded.
    return Optional.ofNullable(availableBuilder.poll()).orElseGet(documentBuilderSupplier);
  }

  /**
   * Allows customization of Documentbuilders.
   * 
   * @param documentBuilderSupplier supplier for creating a new DocumentBuilder
   */
  public void setDocumentBuilderSupplier(Supplier<DocumentBuilder> documentBuilderSupplier)
  {
    this.documentBuilderSupplier = documentBuilderSupplier;
  }

  /**
   * Returns a builder to the pool
   *
   * @param builder the builder to return
   */
  public void returnBuilder(@Nullable DocumentBuilder builder)
  {
    // A null builder is ignored.
    if (builder != null && availableBuilder.size() < MAX_DOCUMENT_BUILDER_POOL_SIZE)
    {
      availableBuilder.add(builder);
    }
  }

  /** {@inheritDoc} */
  @Nonnull
  @Override
  public Document newDocument()
  {
    var builder = getBuilder();

    try
    {
      return builder.newDocument();
    }
    finally
    {
      // This runs in finally so the builder goes back to the pool even if newDocument throws.
      returnBuilder(builder);
    }
  }

  /** {@inheritDoc} */
  @Override
  @Nonnull
  public Document parse(@Nonnull InputStream input) throws XMLParserException
  {
    // The parser reads the bytes itself, so the document's encoding declaration decides the charset.
    final var builder = getBuilder();
    try
    {
      return builder.parse(input);
    }
    catch (final SAXException | IOException e)
    {
      throw new XMLParserException(e);
    }
    finally
    {
      returnBuilder(builder);
    }
  }

  /** {@inheritDoc} */
  @Override
  @Nonnull
  public Document parse(@Nonnull Reader input) throws XMLParserException
  {
    final var builder = getBuilder();
    try
    {
      return builder.parse(new InputSource(input));
    }
    catch (final SAXException | IOException e)
    {
      // SAX and I/O failures are wrapped in XMLParserException. The builder is still returned by
      // the finally block.
      throw new XMLParserException(e);
    }
    finally
    {
      returnBuilder(builder);
    }
  }
}
