// Stand-in for the wallet core library (org.elverex.tokencore, not served): what a wallet is
// (chain, network, SegWit mode) and what the user called it.
package org.elverex.tokencore.wallet.model;

public class Metadata {
  public static final String MAINNET = "MAINNET";
  public static final String TESTNET = "TESTNET";
  public static final String NONE = "NONE";
  public static final String P2WPKH = "P2WPKH";

  private String name;
  private String passwordHint;
  private String chainType;
  private String network;
  private String segWit;
  private String source;

  public Metadata(String chainType, String network, String name, String passwordHint, String segWit, String source) {
    this.chainType = chainType;
    this.network = network;
    this.name = name;
    this.passwordHint = passwordHint;
    this.segWit = segWit;
    this.source = source;
  }

  public String getName() {
    return name;
  }

  public String getPasswordHint() {
    return passwordHint;
  }

  public String getChainType() {
    return chainType;
  }

  public String getNetwork() {
    return network;
  }

  public String getSegWit() {
    return segWit;
  }

  public void setSegWit(String segWit) {
    this.segWit = segWit;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public boolean isSegWit() {
    return P2WPKH.equalsIgnoreCase(segWit);
  }
}
