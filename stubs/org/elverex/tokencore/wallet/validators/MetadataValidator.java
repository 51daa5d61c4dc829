// Stand-in for the wallet core library (org.elverex.tokencore, not served): reads and checks the
// metadata fields of an import request.
package org.elverex.tokencore.wallet.validators;

import java.util.Arrays;
import java.util.Map;

import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.model.TokenException;

public class MetadataValidator {
  private final Map<String, Object> map;

  public MetadataValidator(Map<String, Object> map) {
    this.map = map;
  }

  public Metadata validate() {
    String chainType = read("chainType", "");
    if (!Arrays.asList("ETHEREUM", "BITCOIN", "EOS", "COSMOS").contains(chainType)) {
      throw new TokenException("unsupported_chain");
    }
    String network = read("network", Metadata.MAINNET).toUpperCase();
    if (!network.equals(Metadata.MAINNET) && !network.equals(Metadata.TESTNET)) {
      throw new TokenException("invalid_network");
    }
    return new Metadata(chainType, network, read("name", ""), read("passwordHint", ""),
        read("segWit", Metadata.NONE).toUpperCase(), read("source", "MNEMONIC"));
  }

  private String read(String key, String defaultValue) {
    Object value = map.get(key);
    return value instanceof String ? (String) value : defaultValue;
  }
}
