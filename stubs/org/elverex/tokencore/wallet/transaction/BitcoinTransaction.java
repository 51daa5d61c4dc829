// Stand-in for the wallet core library (org.elverex.tokencore, not served): a Bitcoin
// transaction built and signed through bitcoinj, legacy P2PKH or nested SegWit (P2SH-P2WPKH).
package org.elverex.tokencore.wallet.transaction;

import java.util.List;
import java.util.Map;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.ChainKeys;
import org.elverex.tokencore.wallet.Wallet;
import org.elverex.tokencore.wallet.keystore.HDMnemonicKeystore;
import org.elverex.tokencore.wallet.model.TokenException;

public class BitcoinTransaction {
  static final long DUST = 546;

  protected final String to;
  protected final int changeIdx;
  protected final long amount;
  protected final long fee;
  protected final List<UTXO> outputs;
  private final Map extra;

  /** Pays amount to "to" from the UTXOs; the rest less the fee goes to the change address changeIdx. */
  public BitcoinTransaction(String to, int changeIdx, long amount, long fee, List<UTXO> outputs, Map extra) {
    this.to = to;
    this.changeIdx = changeIdx;
    this.amount = amount;
    this.fee = fee;
    this.outputs = outputs;
    this.extra = extra;
  }

  public TxSignResult signTransaction(String chainId, String password, Wallet wallet) {
    return sign(password, wallet, false);
  }

  public TxSignResult signSegWitTransaction(String chainId, String password, Wallet wallet) {
    return sign(password, wallet, true);
  }

  /** Adds the payment, an OP_RETURN of extra's "opReturn" (hex) when given, and the change. */
  protected void addOutputs(Transaction tx, NetworkParameters params, Wallet wallet, long total) {
    tx.addOutput(Coin.valueOf(amount), address(params, to));
    if (extra != null && extra.get("opReturn") instanceof String) {
      tx.addOutput(Coin.ZERO, ScriptBuilder.createOpReturnScript(NumericUtil.hexToBytes((String) extra.get("opReturn"))));
    }
    long change = total - amount - fee;
    if (change < 0) {
      throw new TokenException("insufficient_funds");
    }
    if (change >= DUST) {
      String changeAddress = wallet.getKeystore() instanceof HDMnemonicKeystore ? wallet.hdAddress(1, changeIdx) : wallet.getAddress();
      tx.addOutput(Coin.valueOf(change), address(params, changeAddress));
    }
  }

  TxSignResult sign(String password, Wallet wallet, boolean segWit) {
    NetworkParameters params = ChainKeys.params(wallet.getMetadata().getNetwork());
    Transaction tx = new Transaction(params);
    long total = 0;
    for (UTXO utxo : outputs) {
      total += utxo.amount;
      tx.addInput(new TransactionInput(params, tx, new byte[0],
          new TransactionOutPoint(params, utxo.vout, Sha256Hash.wrap(utxo.txHash)), Coin.valueOf(utxo.amount)));
    }
    addOutputs(tx, params, wallet, total);
    boolean hd = wallet.getKeystore() instanceof HDMnemonicKeystore;
    // The password opens the wallet once for all inputs.
    DeterministicKey accountKey = hd ? wallet.decryptAccountKey(password) : null;
    ECKey mainKey = hd ? null : wallet.decryptKeys(password).get(0);
    for (int i = 0; i < outputs.size(); i++) {
      UTXO utxo = outputs.get(i);
      ECKey key = hd ? ChainKeys.deriveChild(accountKey, utxo.derivedPath) : mainKey;
      TransactionInput input = tx.getInput(i);
      if (segWit) {
        TransactionSignature signature = tx.calculateWitnessSignature(i, key, ScriptBuilder.createP2PKHOutputScript(key),
            Coin.valueOf(utxo.amount), Transaction.SigHash.ALL, false);
        input.setWitness(TransactionWitness.redeemP2WPKH(signature, key));
        input.setScriptSig(new ScriptBuilder().data(ScriptBuilder.createP2WPKHOutputScript(key).getProgram()).build());
      } else {
        TransactionSignature signature = tx.calculateSignature(i, key,
            new Script(NumericUtil.hexToBytes(utxo.scriptPubKey)), Transaction.SigHash.ALL, false);
        input.setScriptSig(ScriptBuilder.createInputScript(signature, key));
      }
    }
    return new TxSignResult(NumericUtil.bytesToHex(tx.bitcoinSerialize()), tx.getTxId().toString(), tx.getWTxId().toString());
  }

  static Address address(NetworkParameters params, String address) {
    try {
      return Address.fromString(params, address);
    } catch (IllegalArgumentException e) {
      throw new TokenException("address_invalid");
    }
  }

  public static class UTXO {
    final String txHash;
    final int vout;
    final long amount;
    final String address;
    final String scriptPubKey;
    final String derivedPath;

    /** derivedPath is relative to the wallet's account, such as "0/0". */
    public UTXO(String txHash, int vout, long amount, String address, String scriptPubKey, String derivedPath) {
      this.txHash = txHash;
      this.vout = vout;
      this.amount = amount;
      this.address = address;
      this.scriptPubKey = scriptPubKey;
      this.derivedPath = derivedPath;
    }
  }
}
