// Stand-in for the wallet core library (org.elverex.tokencore, not served): the chains' keys,
// paths, addresses and EOS key and signature forms, through bitcoinj and web3j.
package org.elverex.tokencore.wallet;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Bech32;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;
import org.bitcoinj.script.ScriptBuilder;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.model.TokenException;
import org.web3j.crypto.Keys;

public class ChainKeys {
  public static final String ETHEREUM = "ETHEREUM";
  public static final String BITCOIN = "BITCOIN";
  public static final String EOS = "EOS";
  public static final String COSMOS = "COSMOS";

  public static byte[] seed(String mnemonic) {
    List<String> words = Arrays.asList(mnemonic.trim().split("\\s+"));
    try {
      MnemonicCode.INSTANCE.check(words);
    } catch (MnemonicException e) {
      throw new TokenException("mnemonic_invalid");
    }
    return MnemonicCode.toSeed(words, "");
  }

  public static DeterministicKey derive(String mnemonic, String path) {
    return deriveChild(HDKeyDerivation.createMasterPrivateKey(seed(mnemonic)), path);
  }

  /** Derives along a path such as "m/44'/0'/0'" or, from an account key, "0/3". */
  public static DeterministicKey deriveChild(DeterministicKey key, String path) {
    for (String segment : path.split("/")) {
      if (segment.isEmpty() || segment.equalsIgnoreCase("m")) {
        continue;
      }
      boolean hardened = segment.endsWith("'") || segment.endsWith("H") || segment.endsWith("h");
      int index = Integer.parseInt(hardened ? segment.substring(0, segment.length() - 1) : segment);
      key = HDKeyDerivation.deriveChildKey(key, new ChildNumber(index, hardened));
    }
    return key;
  }

  public static NetworkParameters params(String network) {
    return Metadata.TESTNET.equalsIgnoreCase(network) ? TestNet3Params.get() : MainNetParams.get();
  }

  /** The chain's standard BIP44 path; for Bitcoin the account path (BIP49 for nested SegWit). */
  public static String defaultPath(Metadata metadata) {
    switch (metadata.getChainType()) {
      case BITCOIN:
        return (metadata.isSegWit() ? "m/49'/" : "m/44'/")
            + (Metadata.TESTNET.equals(metadata.getNetwork()) ? "1'" : "0'") + "/0'";
      case EOS:
        return "m/44'/194'/0'/0/0";
      case COSMOS:
        return "m/44'/118'/0'/0/0";
      default:
        return "m/44'/60'/0'/0/0";
    }
  }

  public static String address(Metadata metadata, ECKey key) {
    switch (metadata.getChainType()) {
      case ETHEREUM:
        byte[] publicKey = key.decompress().getPubKey();
        return Keys.toChecksumAddress(Keys.getAddress(new BigInteger(1, Arrays.copyOfRange(publicKey, 1, 65))));
      case BITCOIN:
        NetworkParameters params = params(metadata.getNetwork());
        if (metadata.isSegWit()) {
          byte[] redeemScript = ScriptBuilder.createP2WPKHOutputScript(key).getProgram();
          return LegacyAddress.fromScriptHash(params, Utils.sha256hash160(redeemScript)).toString();
        }
        return LegacyAddress.fromKey(params, key).toString();
      case COSMOS:
        return Bech32.encode("cosmos", convertBits(key.getPubKeyHash()));
      default:
        return "";
    }
  }

  public static ECKey fromWif(String wif) {
    return DumpedPrivateKey.fromBase58(null, wif).getKey();
  }

  public static String eosWif(ECKey key) {
    return ECKey.fromPrivate(key.getPrivKey(), false).getPrivateKeyAsWiF(MainNetParams.get());
  }

  public static String eosPublicKey(ECKey key) {
    byte[] publicKey = key.getPubKeyPoint().getEncoded(true);
    return "EOS" + Base58.encode(concat(publicKey, Arrays.copyOf(ripemd160(publicKey), 4)));
  }

  /**
   * Signs a 32-byte digest in EOS's SIG_K1_ form: recovery header, r and s, RIPEMD-160 checksum.
   * Each round takes a fresh random nonce, until the signature is canonical as EOS nodes require.
   */
  public static String eosSign(byte[] digest, ECKey key) {
    Sha256Hash hash = Sha256Hash.wrap(digest);
    ECDSASigner signer = new ECDSASigner();
    signer.init(true, new ECPrivateKeyParameters(key.getPrivKey(), ECKey.CURVE));
    byte[] compact;
    do {
      BigInteger[] rs = signer.generateSignature(digest);
      ECKey.ECDSASignature signature = new ECKey.ECDSASignature(rs[0], rs[1]).toCanonicalised();
      int recId = 0;
      for (; recId < 4; recId++) {
        ECKey recovered = ECKey.recoverFromSignature(recId, signature, hash, true);
        if (recovered != null && recovered.getPubKeyPoint().equals(key.getPubKeyPoint())) {
          break;
        }
      }
      compact = concat(new byte[] {(byte) (27 + 4 + recId)},
          concat(Utils.bigIntegerToBytes(signature.r, 32), Utils.bigIntegerToBytes(signature.s, 32)));
    } while (!isCanonical(compact));
    return "SIG_K1_" + Base58.encode(concat(compact, Arrays.copyOf(ripemd160(concat(compact, "K1".getBytes())), 4)));
  }

  /** EOS's rule for a compact signature: r and s each positive and without a needless zero byte. */
  static boolean isCanonical(byte[] c) {
    return (c[1] & 0x80) == 0 && !(c[1] == 0 && (c[2] & 0x80) == 0)
        && (c[33] & 0x80) == 0 && !(c[33] == 0 && (c[34] & 0x80) == 0);
  }

  public static String eosRecover(byte[] digest, String signature) {
    if (!signature.startsWith("SIG_K1_")) {
      throw new TokenException("invalid_signature");
    }
    byte[] data = Base58.decode(signature.substring(7));
    byte[] compact = Arrays.copyOf(data, 65);
    if (data.length != 69 || !Arrays.equals(Arrays.copyOfRange(data, 65, 69),
        Arrays.copyOf(ripemd160(concat(compact, "K1".getBytes())), 4))) {
      throw new TokenException("invalid_signature");
    }
    ECKey.ECDSASignature sig = new ECKey.ECDSASignature(
        new BigInteger(1, Arrays.copyOfRange(compact, 1, 33)), new BigInteger(1, Arrays.copyOfRange(compact, 33, 65)));
    ECKey key = ECKey.recoverFromSignature((compact[0] & 0xff) - 31, sig, Sha256Hash.wrap(digest), true);
    if (key == null) {
      throw new TokenException("invalid_signature");
    }
    return eosPublicKey(key);
  }

  static byte[] ripemd160(byte[] data) {
    RIPEMD160Digest digest = new RIPEMD160Digest();
    digest.update(data, 0, data.length);
    byte[] out = new byte[20];
    digest.doFinal(out, 0);
    return out;
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  private static byte[] convertBits(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int acc = 0;
    int bits = 0;
    for (byte b : data) {
      acc = (acc << 8) | (b & 0xff);
      bits += 8;
      while (bits >= 5) {
        bits -= 5;
        out.write((acc >> bits) & 31);
      }
    }
    if (bits > 0) {
      out.write((acc << (5 - bits)) & 31);
    }
    return out.toByteArray();
  }
}
