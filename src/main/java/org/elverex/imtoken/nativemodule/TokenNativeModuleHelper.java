package org.elverex.imtoken.nativemodule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.elverex.imtoken.nativemodule.walletapi.WritableMapBuilder;
import org.elverex.tokencore.wallet.Wallet;
import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.transaction.EOSTransaction;
import org.elverex.tokencore.wallet.transaction.TxSignResult;

/** Shared plumbing of the native modules: running calls, and turning results into JS values. */
public class TokenNativeModuleHelper {

  /** Makes the maps and arrays that the modules hand back to JavaScript. */
  public interface ArgumentMapper {
    WritableMap createMap();

    WritableArray createArray();
  }

  public static ArgumentMapper sArgumentMapper = new ArgumentMapper() {
    @Override
    public WritableMap createMap() {
      return Arguments.createMap();
    }

    @Override
    public WritableArray createArray() {
      return Arguments.createArray();
    }
  };

  // Calls run off the main thread: biometric prompts wait on it, and key derivation is slow.
  private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

  /** Runs the call in the background; resolves the promise with its value or rejects with its exception. */
  public static void asyncCall(Callable<?> callable, Promise promise) {
    sExecutor.execute(() -> {
      try {
        promise.resolve(callable.call());
      } catch (Exception e) {
        promise.reject(e);
      }
    });
  }

  public static WritableMapBuilder createBuilder(Wallet wallet) {
    Metadata metadata = wallet.getMetadata();
    WritableMap metadataMap = new WritableMapBuilder()
        .put("name", metadata.getName())
        .put("passwordHint", metadata.getPasswordHint())
        .put("chainType", metadata.getChainType())
        .put("network", metadata.getNetwork())
        .put("segWit", metadata.getSegWit())
        .put("source", metadata.getSource())
        .toMap();
    return new WritableMapBuilder()
        .put("id", wallet.getId())
        .put("address", wallet.getAddress())
        .put("metadata", metadataMap);
  }

  /** Reads "transactions": [{"txHex": serialized transaction, "publicKeys": [EOS public keys to sign with]}]. */
  public static List<EOSTransaction.ToSignObj> readEOSToSignObjs(ReadableMap parameter) {
    ReadableArray transactions = parameter.getArray("transactions");
    List<EOSTransaction.ToSignObj> toSignObjs = new ArrayList<>(transactions.size());
    for (int i = 0; i < transactions.size(); i++) {
      ReadableMap transaction = transactions.getMap(i);
      ReadableArray publicKeyArray = transaction.getArray("publicKeys");
      List<String> publicKeys = new ArrayList<>(publicKeyArray.size());
      for (int j = 0; j < publicKeyArray.size(); j++) {
        publicKeys.add(publicKeyArray.getString(j));
      }
      EOSTransaction.ToSignObj toSignObj = new EOSTransaction.ToSignObj();
      toSignObj.setTxHex(transaction.getString("txHex"));
      toSignObj.setPublicKeys(publicKeys);
      toSignObjs.add(toSignObj);
    }
    return toSignObjs;
  }

  /** One map a transaction: its hash and its signatures, in the order of its public keys. */
  public static WritableArray presentEOSSignResult(List<TxSignResult> signResults) {
    WritableArray results = sArgumentMapper.createArray();
    for (TxSignResult signResult : signResults) {
      WritableArray signs = sArgumentMapper.createArray();
      for (String signature : signResult.getSignatures()) {
        signs.pushString(signature);
      }
      results.pushMap(new WritableMapBuilder()
          .put("hash", signResult.getTxHash())
          .put("signs", signs)
          .toMap());
    }
    return results;
  }
}
