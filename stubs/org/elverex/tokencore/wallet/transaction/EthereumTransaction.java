// Stand-in for the wallet core library (org.elverex.tokencore, not served): an Ethereum
// transaction, legacy (EIP-155) or type 2 (EIP-1559 with access list), signed through web3j.
package org.elverex.tokencore.wallet.transaction;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.Wallet;
import org.web3j.crypto.AccessListObject;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;

public class EthereumTransaction {
  private final BigInteger nonce;
  private final BigInteger gasPrice;
  private final BigInteger gasLimit;
  private final String to;
  private final BigInteger value;
  private final String data;
  private final byte type;
  private final BigInteger maxFeePerGas;
  private final BigInteger maxPriorityFeePerGas;
  private final Object[] accessList;

  public EthereumTransaction(BigInteger nonce, BigInteger gasPrice, BigInteger gasLimit, String to, BigInteger value, String data) {
    this(nonce, gasPrice, gasLimit, to, value, data, (byte) 0, null, null, new Object[0]);
  }

  /** A type 2 transaction; each access-list entry is {address, String[] storageKeys}. */
  public EthereumTransaction(BigInteger nonce, BigInteger gasLimit, String to, BigInteger value, String data, byte type,
      BigInteger maxFeePerGas, BigInteger maxPriorityFeePerGas, Object[] accessList) {
    this(nonce, null, gasLimit, to, value, data, type, maxFeePerGas, maxPriorityFeePerGas, accessList);
  }

  private EthereumTransaction(BigInteger nonce, BigInteger gasPrice, BigInteger gasLimit, String to, BigInteger value,
      String data, byte type, BigInteger maxFeePerGas, BigInteger maxPriorityFeePerGas, Object[] accessList) {
    this.nonce = nonce;
    this.gasPrice = gasPrice;
    this.gasLimit = gasLimit;
    this.to = to;
    this.value = value;
    this.data = data;
    this.type = type;
    this.maxFeePerGas = maxFeePerGas;
    this.maxPriorityFeePerGas = maxPriorityFeePerGas;
    this.accessList = accessList;
  }

  /** "signature" is the signed raw transaction in hex, "txHash" its keccak hash. */
  public TxSignResult signTransaction(String chainId, String password, Wallet wallet) {
    long chain = chainId.startsWith("0x") ? Long.parseLong(chainId.substring(2), 16) : Long.parseLong(chainId);
    Credentials credentials = Credentials.create(ECKeyPair.create(wallet.decryptMainKey(password)));
    byte[] signed;
    if (type == 2) {
      List<AccessListObject> accessListObjects = new ArrayList<>();
      for (Object entry : accessList) {
        Object[] pair = (Object[]) entry;
        accessListObjects.add(new AccessListObject((String) pair[0], Arrays.asList((String[]) pair[1])));
      }
      RawTransaction raw = RawTransaction.createTransaction(chain, nonce, gasLimit, to, value, data,
          maxPriorityFeePerGas, maxFeePerGas, accessListObjects);
      signed = TransactionEncoder.signMessage(raw, credentials);
    } else {
      RawTransaction raw = RawTransaction.createTransaction(nonce, gasPrice, gasLimit, to, value, data);
      signed = TransactionEncoder.signMessage(raw, chain, credentials);
    }
    return new TxSignResult(NumericUtil.bytesToHex(signed), NumericUtil.bytesToHex(Hash.sha3(signed)), null);
  }
}
