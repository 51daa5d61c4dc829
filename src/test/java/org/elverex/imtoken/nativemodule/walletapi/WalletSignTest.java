/*
 * Exercises the wallet module's signing calls through JsBridge and checks each signature or signed
 * transaction independently with web3j or bitcoinj, not with the module's own output. Before each
 * test, setUp imports one Ethereum private key and keeps its id and address for the Ethereum
 * tests. The Bitcoin, EOS, Cosmos and identity tests import their own wallets from constants
 * shared with WalletKeysTest. The call and error helpers write a request as alternating keys and
 * values; call fails the test when the promise is rejected, and error fails it when the promise
 * resolves. Ethereum signatures are recovered to an address, Bitcoin transactions are run against
 * the script they spend, and EOS and Cosmos signatures are verified against the key.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import static org.elverex.imtoken.nativemodule.walletapi.WalletKeysTest.ABANDON;
import static org.elverex.imtoken.nativemodule.walletapi.WalletKeysTest.EOS_PUBLIC;
import static org.elverex.imtoken.nativemodule.walletapi.WalletKeysTest.EOS_WIF;
import static org.elverex.imtoken.nativemodule.walletapi.WalletKeysTest.PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptPattern;
import org.elverex.imtoken.newarchitecture.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.util.encoders.Hex;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.crypto.transaction.type.Transaction1559;

/** WalletAPI's signing calls; each signature is checked with web3j or bitcoinj. */
@RunWith(RobolectricTestRunner.class)
public class WalletSignTest {
  static final NetworkParameters MAINNET = MainNetParams.get();
  static final String ETH_KEY = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318";
  /**
   * Recipient for both Ethereum transactions and the address of the EIP-1559 access-list entry.
   */
  static final String TO = "0x3535353535353535353535353535353535353535";

  /**
   * Set again by setUp before every test, so no test depends on another's state.
   */
  NativeModule api;
  String ethId;
  String ethAddress;

  @Before
  public void setUp() throws Exception {
    api = JsBridge.modules().get("WalletAPI");
    ReadableMap wallet = call("importWalletFromPrivateKey", "privateKey", ETH_KEY, "password", PASSWORD, "chainType", "ETHEREUM", "overwrite", true);
    ethId = wallet.getString("id");
    ethAddress = wallet.getString("address");
  }

  <T> T call(String method, Object... request) throws Exception {
    // The varargs are alternating keys and values, as JavaOnlyMap.of expects. The cast to T is
    // unchecked, so a wrong type argument only fails where the value is used.
    return JsBridge.call(api, method, JavaOnlyMap.of(request));
  }

  String error(String method, Object... request) throws Exception {
    return JsBridge.error(api, method, JavaOnlyMap.of(request));
  }

  /**
   * Expects "0x" followed by 65 bytes: r in bytes 0–31, s in bytes 32–63 and v in byte 64, passed
   * unchanged. signedPrefixedMessageToKey adds the Ethereum signed-message prefix before hashing,
   * so this only recovers prefixed (personal) signatures. The result is an EIP-55 checksummed
   * address, and the tests compare it directly with the address returned by the import.
   */
  static String recover(byte[] message, String signature) throws Exception {
    byte[] sig = Hex.decode(signature.substring(2));
    Sign.SignatureData data = new Sign.SignatureData(sig[64], Arrays.copyOf(sig, 32), Arrays.copyOfRange(sig, 32, 64));
    return Keys.toChecksumAddress(Keys.getAddress(Sign.signedPrefixedMessageToKey(message, data)));
  }

  @Test
  public void messagesAreSignedAndRecovered() throws Exception {
    String personal = call("personalSign", "id", ethId, "password", PASSWORD, "data", "hello");
    assertEquals(ethAddress, recover("hello".getBytes(StandardCharsets.UTF_8), personal));
    // With isHex true, "0xdeadbeef" is signed as its 4 decoded bytes rather than as text, and
    // recovery with the prefix shows that sign also uses the message prefix.
    String hex = call("sign", "id", ethId, "password", PASSWORD, "data", "0xdeadbeef", "isHex", true);
    assertEquals(ethAddress, recover(Hex.decode("deadbeef"), hex));
    // ecRecover answers in lower case, unlike the checksummed address from the import.
    assertEquals(ethAddress.toLowerCase(), call("ecRecover", "data", "0xdeadbeef", "signature", hex, "isHex", true));
    // batchSign returns one signature per item. Only the second one, for "b", is checked: it is
    // paired with "b", and the first result of batchECRecover must name the wallet.
    ReadableArray batch = call("batchSign", "id", ethId, "password", PASSWORD, "data", JavaOnlyArray.of("a", "b"));
    WritableArray pairs = Arguments.createArray();
    pairs.pushMap(JavaOnlyMap.of("data", "b", "signature", batch.getString(1)));
    ReadableArray addresses = call("batchECRecover", "dataAndSignatures", pairs);
    assertEquals(ethAddress.toLowerCase(), addresses.getString(0));
    assertEquals("password_incorrect", error("personalSign", "id", ethId, "password", "wrong", "data", "hello"));
    assertEquals("unsupported_chain", error("signMessage", "id", ethId, "password", PASSWORD, "data", "hello"));
  }

  @Test
  public void ethereumTransactionsDecodeToTheirFieldsAndSigner() throws Exception {
    // Numeric fields are strings, given here both as 0x-prefixed hex (gasPrice) and as decimal.
    // Without a type, this is a legacy transaction.
    ReadableMap legacy = call("signTransaction", "id", ethId, "password", PASSWORD, "chainId", "1", "nonce", "9", "gasPrice", "0x4a817c800",
        "gasLimit", "21000", "to", TO, "value", "1000000000000000000", "data", "");
    // getFrom recovers the sender from the signature, and chainId 1 must come back from the
    // EIP-155 v value.
    SignedRawTransaction decoded = (SignedRawTransaction) TransactionDecoder.decode(legacy.getString("sign"));
    assertEquals(ethAddress.toLowerCase(), decoded.getFrom());
    assertEquals(Long.valueOf(1), decoded.getChainId());
    assertEquals(BigInteger.valueOf(9), decoded.getNonce());
    // The returned hash is the keccak-256 of the raw signed bytes, in hex without a 0x prefix,
    // since Hex.toHexString adds none.
    assertEquals(Hex.toHexString(Hash.sha3(Hex.decode(legacy.getString("sign")))), legacy.getString("hash"));

    // Type "0x2" selects EIP-1559: gasPrice is left out in favour of maxFeePerGas and
    // maxPriorityFeePerGas. The access list holds one address with one 32-byte storage key (31
    // zero bytes, then 01).
    ReadableMap typed = call("signTransaction", "id", ethId, "password", PASSWORD, "chainId", "1", "type", "0x2", "nonce", "1",
        "gasLimit", "30000", "to", TO, "value", "0", "data", "0x", "maxFeePerGas", "100", "maxPriorityFeePerGas", "2",
        "accessList", JavaOnlyArray.of(JavaOnlyMap.of("address", TO, "storageKeys", JavaOnlyArray.of("0x" + "00".repeat(31) + "01"))));
    SignedRawTransaction decodedTyped = (SignedRawTransaction) TransactionDecoder.decode(typed.getString("sign"));
    Transaction1559 fields = (Transaction1559) decodedTyped.getTransaction();
    assertEquals(BigInteger.valueOf(100), fields.getMaxFeePerGas());
    assertEquals(1, fields.getAccessList().size());
    assertEquals(ethAddress.toLowerCase(), decodedTyped.getFrom());
    // A recipient of only two bytes is refused before signing, with address_invalid.
    assertEquals("address_invalid", error("signTransaction", "id", ethId, "password", PASSWORD, "chainId", "1", "nonce", "1",
        "gasPrice", "1", "gasLimit", "1", "to", "0x1234", "value", "0", "data", ""));
  }

  /**
   * Builds a spend of one 100000-satoshi output (vout 1 of a txid of repeated ab bytes): 50000
   * goes to a fixed address and 1000 is fee, which leaves 49000 change. internalUsed 4 puts the
   * change at internal index 5. Entries in more are merged over the defaults and replace them; for
   * example, "password" "wrong" replaces PASSWORD.
   */
  JavaOnlyMap bitcoinRequest(String id, String segWit, String address, Script scriptPubKey, Object... more) {
    JavaOnlyMap request = JavaOnlyMap.of("id", id, "password", PASSWORD, "chainId", "", "segWit", segWit, "to", "1BucxBSBXeVPcsayWYwqbG27c11GYFcliU",
        "amount", "50000", "fee", "1000", "internalUsed", 4, "outputs", JavaOnlyArray.of(JavaOnlyMap.of("txHash", "ab".repeat(32), "vout", 1,
            "amount", "100000", "address", address, "scriptPubKey", Hex.toHexString(scriptPubKey.getProgram()), "derivedPath", "0/0")));
    request.merge(JavaOnlyMap.of(more));
    return request;
  }

  /**
   * correctlySpends throws when input 0 does not satisfy scriptPubKey, so only the first input is
   * checked. The witness check passes 100000, which must equal the amount in bitcoinRequest
   * because the BIP143 hash commits to the spent value.
   */
  static Transaction verified(String signed, Script scriptPubKey) {
    Transaction tx = new Transaction(MAINNET, Hex.decode(signed));
    Script scriptSig = tx.getInput(0).getScriptSig();
    scriptSig.correctlySpends(tx, 0, scriptPubKey, Script.ALL_VERIFY_FLAGS);
    if (ScriptPattern.isP2SH(scriptPubKey)) {
      // Nested SegWit: the witness key hashes to the redeem script's, and signs its BIP143 hash.
      Script redeemScript = new Script(scriptSig.getChunks().get(0).data);
      // Push 1 of the witness is the public key, and its hash160 must equal the 20-byte program
      // that the redeem script pays to.
      assertArrayEquals(ScriptPattern.extractHashFromP2WH(redeemScript), Utils.sha256hash160(tx.getInput(0).getWitness().getPush(1)));
      scriptSig.correctlySpends(tx, 0, tx.getInput(0).getWitness(), Coin.valueOf(100000), redeemScript, Script.ALL_VERIFY_FLAGS);
    }
    return tx;
  }

  @Test
  public void bitcoinTransactionsSpendTheirInputs() throws Exception {
    // A legacy (segWit NONE) account at m/44'/0'/0' of the shared mnemonic, whose first receive
    // address is the spent output's address below.
    String id = this.<ReadableMap>call("importWalletFromMnemonic", "mnemonic", ABANDON, "path", "m/44'/0'/0'", "password", PASSWORD,
        "chainType", "BITCOIN", "network", "MAINNET", "segWit", "NONE", "overwrite", true).getString("id");
    String address = "1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA";
    Script p2pkh = ScriptBuilder.createOutputScript(LegacyAddress.fromBase58(MAINNET, address));
    ReadableMap legacy = JsBridge.call(api, "signTransaction", bitcoinRequest(id, "NONE", address, p2pkh));
    Transaction tx = verified(legacy.getString("sign"), p2pkh);
    // The module's hash equals the txid as bitcoinj prints it, in byte-reversed hex.
    assertEquals(legacy.getString("hash"), tx.getTxId().toString());
    // The last two path indexes, 1 and 5, put the change key on chain 1 at one past internalUsed
    // 4.
    ECKey change = ECKey.fromPrivate(WalletKeysTest.web3jKey(ABANDON, 44 | WalletKeysTest.H, WalletKeysTest.H, WalletKeysTest.H, 1, 5).getPrivateKey());
    // 100000 in, minus 50000 paid and 1000 fee, gives 49000 on output 1.
    assertEquals(49000, tx.getOutput(1).getValue().value);
    assertEquals(LegacyAddress.fromKey(MAINNET, change), tx.getOutput(1).getScriptPubKey().getToAddress(MAINNET));

    String wif = "5HueCGU8rMjxEXxiPuD5BDku4MkFqeZyd4dZ1jvhTVqvbTLvyTJ";
    // A wallet imported from WIF must be found again by the same key, sign with it, and export the
    // identical WIF string.
    String plainId = this.<ReadableMap>call("importWalletFromPrivateKey", "privateKey", wif, "password", PASSWORD, "chainType", "BITCOIN",
        "network", "MAINNET", "segWit", "NONE", "overwrite", true).getString("id");
    String plainAddress = "1GAehh7TsJAHuUAeKZcXf5CnwuGuGgyX2S";
    assertEquals(plainId, this.<ReadableMap>call("findWalletByPrivateKey", "chainType", "BITCOIN", "network", "MAINNET", "privateKey", wif, "segWit", "NONE").getString("id"));
    Script plainScript = ScriptBuilder.createOutputScript(LegacyAddress.fromBase58(MAINNET, plainAddress));
    verified(JsBridge.<ReadableMap>call(api, "signTransaction", bitcoinRequest(plainId, "NONE", plainAddress, plainScript)).getString("sign"), plainScript);
    assertEquals(wif, this.<ReadableMap>call("exportPrivateKey", "id", plainId, "password", PASSWORD).getString("privateKey"));

    // Switching to P2WPKH gives an address that LegacyAddress can parse, so it is a P2SH address;
    // verified then takes the nested-SegWit branch.
    String segWitAddress = this.<ReadableMap>call("switchBTCWalletMode", "id", id, "password", PASSWORD, "segWit", "P2WPKH").getString("address");
    Script p2sh = ScriptBuilder.createOutputScript(LegacyAddress.fromBase58(MAINNET, segWitAddress));
    ReadableMap segWit = JsBridge.call(api, "signTransaction", bitcoinRequest(id, "P2WPKH", segWitAddress, p2sh));
    // The wtxID covers the witness, so this checks the serialised witness as well as the
    // scriptSig.
    assertEquals(segWit.getString("wtxID"), verified(segWit.getString("sign"), p2sh).getWTxId().toString());

    // protocol is written "omni" here and "OMNI" below, and both are accepted. With feeMode btc,
    // output 1 is an OP_RETURN and output 2 carries 546 satoshis.
    ReadableMap omni = JsBridge.call(api, "signTransaction", bitcoinRequest(id, "P2WPKH", segWitAddress, p2sh,
        "protocol", "omni", "extra", JavaOnlyMap.of("propertyId", 31, "feeMode", "btc")));
    Transaction omniTx = verified(omni.getString("sign"), p2sh);
    assertTrue(omniTx.getOutput(1).getScriptPubKey().isOpReturn());
    assertEquals(546, omniTx.getOutput(2).getValue().value);
    // A fresh random key on each run, so the test cannot pass by matching a fixed address.
    String serverPubKey = Hex.toHexString(new ECKey().getPubKey());
    // With feeMode USDT, the result is an array of two signed transactions. The second spends the
    // first (its input 0 refers to the first's hash) and pays output 2 to the server key's legacy
    // address.
    ReadableArray usdt = JsBridge.call(api, "signTransaction", bitcoinRequest(id, "P2WPKH", segWitAddress, p2sh,
        "protocol", "OMNI", "extra", JavaOnlyMap.of("propertyId", 31, "feeMode", "USDT", "usdtFee", "100", "serverPubKey", serverPubKey)));
    Transaction second = new Transaction(MAINNET, Hex.decode(usdt.getMap(1).getString("sign")));
    assertEquals(usdt.getMap(0).getString("hash"), second.getInput(0).getOutpoint().getHash().toString());
    assertEquals(LegacyAddress.fromKey(MAINNET, ECKey.fromPublicOnly(Hex.decode(serverPubKey))), second.getOutput(2).getScriptPubKey().getToAddress(MAINNET));

    // The error texts are compared exactly, including their wording.
    assertEquals("Unsupport fee mode", JsBridge.error(api, "signTransaction", bitcoinRequest(id, "NONE", address, p2pkh,
        "protocol", "OMNI", "extra", JavaOnlyMap.of("propertyId", 31, "feeMode", "ETH"))));
    assertEquals("Only support Bitcoin or omni network", JsBridge.error(api, "signTransaction", bitcoinRequest(id, "NONE", address, p2pkh, "protocol", "ERC20")));
    assertEquals("password_incorrect", JsBridge.error(api, "signTransaction", bitcoinRequest(id, "NONE", address, p2pkh, "password", "wrong")));
  }

  /** Checks an EOS SIG_K1_ signature over digest with bitcoinj, and that it is canonical. */
  static void verifyEos(byte[] digest, String signature, ECKey key) throws Exception {
    // Drops the prefix and Base58-decodes it: byte 0 is the recovery byte, bytes 1–32 are r and
    // bytes 33–64 are s. Any bytes after 64 are not read.
    byte[] data = Base58.decode(signature.substring("SIG_K1_".length()));
    // Canonical means that r and s each have a first byte below 0x80, and carry a zero first byte
    // only when the next byte is 0x80 or more. For example, 7f… passes, while 80… fails, and so
    // does 00 12….
    assertTrue(data[1] >= 0 && (data[1] != 0 || data[2] < 0) && data[33] >= 0 && (data[33] != 0 || data[34] < 0));
    ECKey.ECDSASignature sig = new ECKey.ECDSASignature(new BigInteger(1, Arrays.copyOfRange(data, 1, 33)), new BigInteger(1, Arrays.copyOfRange(data, 33, 65)));
    assertTrue(key.verify(digest, sig.encodeToDER()));
  }

  @Test
  public void eosTransactionsAndDataAreSignedWithTheNamedKey() throws Exception {
    String id = this.<ReadableMap>call("importWalletFromPrivateKey", "privateKeys", JavaOnlyArray.of(EOS_WIF), "accountName", "signer",
        "password", PASSWORD, "chainType", "EOS", "overwrite", true).getString("id");
    ECKey key = DumpedPrivateKey.fromBase58(MAINNET, EOS_WIF).getKey();
    String chainId = "aca376f206b8fc25a6ed44dbdc66547c36c6c33e3a119ffbeaef943642f0e906";
    ReadableArray results = call("signTransaction", "id", id, "password", PASSWORD, "chainId", chainId,
        "transactions", JavaOnlyArray.of(JavaOnlyMap.of("txHex", "0102030405", "publicKeys", JavaOnlyArray.of(EOS_PUBLIC))));
    // The EOS signing digest: SHA-256 over the chain id, the transaction bytes and 32 zero bytes,
    // which stand for empty context-free data.
    byte[] digest = Sha256Hash.hash(Hex.decode(chainId + "0102030405" + "00".repeat(32)));
    verifyEos(digest, results.getMap(0).getArray("signs").getString(0), key);
    // The returned hash is SHA-256 of the transaction bytes alone, without the chain id, in hex
    // with no prefix.
    assertEquals(Hex.toHexString(Sha256Hash.hash(Hex.decode("0102030405"))), results.getMap(0).getString("hash"));

    // With isHex false, eosEcSign signs the SHA-256 of the UTF-8 text, and eosEcRecover maps the
    // signature back to the EOS public key.
    String signature = call("eosEcSign", "id", id, "password", PASSWORD, "data", "hello", "isHex", false, "publicKey", EOS_PUBLIC);
    verifyEos(Sha256Hash.hash("hello".getBytes(StandardCharsets.UTF_8)), signature, key);
    assertEquals(EOS_PUBLIC, call("eosEcRecover", "data", "hello", "isHex", false, "signature", signature));
    // Only keys held by the wallet can sign; any other public key gives eos_public_key_not_found.
    assertEquals("eos_public_key_not_found", error("eosEcSign", "id", id, "password", PASSWORD, "data", "00", "isHex", true, "publicKey", "EOSother"));
  }

  @Test
  public void cosmosSignDocumentIsSignedOverItsSha256() throws Exception {
    String id = this.<ReadableMap>call("importWalletFromMnemonic", "mnemonic", ABANDON, "path", "m/44'/118'/0'/0/0", "password", PASSWORD,
        "chainType", "COSMOS", "overwrite", true).getString("id");
    String doc = "{\"chain_id\":\"cosmoshub-4\"}";
    // The Base64 signature is 64 bytes, r and then s, with no recovery byte.
    byte[] rs = Base64.getDecoder().decode(this.<ReadableMap>call("signTransaction", "id", id, "password", PASSWORD, "data", doc).getString("sign"));
    ECKey key = ECKey.fromPublicOnly(Hex.decode(this.<String>call("getPublicKey", "id", id, "password", PASSWORD, "chainType", "COSMOS", "address", "")));
    ECKey.ECDSASignature sig = new ECKey.ECDSASignature(new BigInteger(1, Arrays.copyOf(rs, 32)), new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)));
    // Verified over the SHA-256 of the document's UTF-8 bytes exactly as sent, so the module must
    // not re-serialise the JSON.
    assertTrue(key.verify(Sha256Hash.hash(doc.getBytes(StandardCharsets.UTF_8)), sig.encodeToDER()));
  }

  @Test
  public void authenticationMessageIsSignedByTheIdentity() throws Exception {
    ReadableMap identity = call("recoverIdentity", "mnemonic", ABANDON, "name", "me", "password", PASSWORD, "passwordHint", "", "network", "MAINNET", "segWit", "NONE");
    String identifier = identity.getString("identifier");
    // The signed text is accessTime, identifier and deviceToken joined by dots. For example,
    // 1700000000 gives "1700000000.<identifier>.token", and it is signed with the personal-message
    // prefix.
    String signature = call("signAuthenticationMessage", "identifier", identifier, "accessTime", 1700000000, "deviceToken", "token", "password", PASSWORD);
    byte[] message = ("1700000000." + identifier + ".token").getBytes(StandardCharsets.UTF_8);
    // The identity key follows from the mnemonic alone, so the recovered address is a fixed value.
    assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", recover(message, signature));
    assertEquals("password_incorrect", error("signAuthenticationMessage", "identifier", identifier, "accessTime", 1, "deviceToken", "t", "password", "x"));
  }
}
