// Stand-in for the wallet core library (org.elverex.tokencore, not served): an Omni Layer
// simple send (property id and amount in an OP_RETURN, a dust output to the receiver).
package org.elverex.tokencore.wallet.transaction;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.ScriptBuilder;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.ChainKeys;
import org.elverex.tokencore.wallet.Wallet;
import org.elverex.tokencore.wallet.model.TokenException;

public class OmniTransaction extends BitcoinTransaction {
  private final int propertyId;

  public OmniTransaction(String to, long amount, long fee, int propertyId, List<UTXO> utxos) {
    super(to, 0, amount, fee, utxos, null);
    this.propertyId = propertyId;
  }

  /** Change back to the sender (the first UTXO's address), the Omni payload, then the reference output to "to". */
  @Override
  protected void addOutputs(Transaction tx, NetworkParameters params, Wallet wallet, long total) {
    long change = total - fee - DUST;
    if (change < 0) {
      throw new TokenException("insufficient_funds");
    }
    if (change >= DUST) {
      tx.addOutput(Coin.valueOf(change), address(params, outputs.get(0).address));
    }
    byte[] payload = ByteBuffer.allocate(20).putInt(0x6f6d6e69).putShort((short) 0).putShort((short) 0)
        .putInt(propertyId).putLong(amount).array();
    tx.addOutput(Coin.ZERO, ScriptBuilder.createOpReturnScript(payload));
    tx.addOutput(Coin.valueOf(DUST), address(params, to));
  }

  /**
   * The USDT fee mode: amount goes to "to", then usdtFee to the address of serverPubKey in a second
   * transaction that spends the first one's change.
   */
  public static List<TxSignResult> signServerPayFeeOmniTx(String to, long amount, long fee, int propertyId, long usdtFee,
      String serverPubKey, List<UTXO> utxos, String password, Wallet wallet) {
    boolean segWit = wallet.getMetadata().isSegWit();
    TxSignResult first = new OmniTransaction(to, amount, fee, propertyId, utxos).sign(password, wallet, segWit);
    NetworkParameters params = ChainKeys.params(wallet.getMetadata().getNetwork());
    TransactionOutput change = new Transaction(params, NumericUtil.hexToBytes(first.getSignature())).getOutput(0);
    if (change.getScriptPubKey().isOpReturn()) {
      throw new TokenException("insufficient_funds");
    }
    UTXO sender = utxos.get(0);
    UTXO changeUtxo = new UTXO(first.getTxHash(), 0, change.getValue().value, sender.address,
        NumericUtil.bytesToHex(change.getScriptPubKey().getProgram()), sender.derivedPath);
    String serverAddress = LegacyAddress.fromKey(params, ECKey.fromPublicOnly(NumericUtil.hexToBytes(serverPubKey))).toString();
    TxSignResult second = new OmniTransaction(serverAddress, usdtFee, fee, propertyId,
        new ArrayList<>(Collections.singletonList(changeUtxo))).sign(password, wallet, segWit);
    return List.of(first, second);
  }
}
