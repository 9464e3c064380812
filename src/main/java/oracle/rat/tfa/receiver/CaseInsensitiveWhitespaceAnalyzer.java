package oracle.rat.tfa.receiver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Analyzer of the on-disk index: splits text on whitespace and lower-cases each token.
 */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer
{
   @Override
   protected TokenStreamComponents createComponents(String fieldName)
   {
      Tokenizer source = new WhitespaceTokenizer();
      return new TokenStreamComponents(source, new LowerCaseFilter(source));
   }
}
