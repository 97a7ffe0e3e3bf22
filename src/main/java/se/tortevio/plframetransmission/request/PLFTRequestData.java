/*
 * Tracks how one label request moves through its frame chains: a list of chains, the chain being
 * sent, and a peeking iterator over that chain's frames. A scheduler asks getFrameReadyState
 * whether and when to transmit, pulls frames with nextFrame, and feeds each acknowledgement back
 * to handleResponse. handleResponse then advances to the next chain, rewinds for retransmission,
 * replaces the request with a fallback-protocol request, or reports the result. One ReentrantLock
 * guards this state, and the removed and retransmitting flags turn the other methods into no-ops
 * while the request is unregistered and re-added. setFrameChains or markReady sets the current
 * chain and iterator, which nextFrame and getFrameReadyState read.
 */
package se.tortevio.plframetransmission.request;

import com.google.common.collect.PeekingIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequestData;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.FrameChain;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.FrameChainState;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.pricerlabel.NextTransmitTimeServiceImpl;
import se.tortevio.pricerlabel.exception.NoFallbackProtocolException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class PLFTRequestData implements DataGeneratorHandling {
	
	/**
	 * Signals that no frame can be handed out now. The constructor is private, so only this class
	 * raises it.
	 */
	public static class NoMoreFrames extends Exception {
		private NoMoreFrames(String message) {
			super(message);
		}
	}
	
	/**
	 * lastFrame holds the most recent response frame; sendResponse parses the response infos out
	 * of it.
	 */
	protected void setLastFrame(Frame lastFrame) {
		this.lastFrame = lastFrame;
	}

	public Frame getLastFrame() {
		return lastFrame;
	}

	private static final Logger logger = LogManager.getLogger(PLFTRequestData.class);
	protected PLFTRequest plftRequest;
	/**
	 * Fixed at construction from the driver type and barcode. When true, the chain's first frame
	 * is sent once through getFirstFrame before the iterator's frames.
	 */
	protected final boolean dmFeatureEnabled;
	/**
	 * Peeking lets nextFrame skip acknowledged frames without consuming the first frame that still
	 * needs sending.
	 */
	protected PeekingIterator<Frame> frameIter;
	protected FrameChainList frameChainList;
	protected FrameChain currentFrameChain;
	private Frame lastFrame;
	/**
	 * Position of currentFrameChain in frameChainList; resetToFirstChain sets it to 0 and
	 * advanceFrameChain increments it.
	 */
	protected int frameChainIndex;
	/**
	 * Makes applyAdjustment run at most once for this request data.
	 */
	private boolean adjusted = false;
	private final PLFTDataGeneratorHandlerHelper dataGeneratorHandler;
	/**
	 * Guards the chain, iterator and flag changes shared by nextFrame, computeReadyState,
	 * handleResponse, markReady and adjust.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	protected boolean firstFrameSent = false;
	
	/**
	 * True while the request is being swapped for a fallback-protocol request. It is volatile
	 * because getDiagnosticsInfo reads it without taking the lock.
	 */
	private volatile boolean removed = false;

	/**
	 * True between a NACK that allows retransmission and the moment the chain has been rewound and
	 * re-added to the transmission service.
	 */
	private volatile boolean retransmitting = false;
	
	/**
	 * Creates the request data for the given PLFTRequest.
	 * @param plftRequest
	 */
	public PLFTRequestData(PLFTRequest plftRequest) {
		this.plftRequest = plftRequest;
		this.dmFeatureEnabled = plftRequest.getRequest().getEslDriverType().hasFeature(EslFeature.DM, plftRequest.getBarcode());
		this.frameChainIndex = 0;
		this.dataGeneratorHandler = new PLFTDataGeneratorHandlerHelper(plftRequest, this);
	}

	public void resetFirstFrameSent(){
		this.firstFrameSent = false;
	}

	@Data
	private static class FrameWrapper {
		private Frame frame;
	}

	/**
	 * Gets the next frame in the frameSet to be transmitted if any exists.
	 * Otherwise throws NoMoreFrames.
	 * @throws NoMoreFrames 
	 */
	public Frame nextFrame() throws NoMoreFrames {
		// A lambda cannot assign a local variable, so this holder carries the chosen frame out of
		// the executeIfState block.
		final FrameWrapper frameWrap = new FrameWrapper();

		logger.trace("L44236 : {} Fetching next frame for transmission.", plftRequest.getBarcode());

		/* No frames are returned when the request has timed out.
		 */
		try {
			// The block runs only when the request state is not TIMED_OUT; isExecuted() then
			// reports whether it ran.
			boolean handled = plftRequest.executeIfState(state -> state != PLFTRequestState.TIMED_OUT, () -> {
				this.lock.lock();

				try {
					if (removed) {
						logger.trace("L44620 : {} Request is about to be removed, no more frames to be sent.", plftRequest.getBarcode());
						throw new NoMoreFrames("Request to be removed.");
					}
					if (retransmitting) {
						logger.trace("L44684 : {} Request is about to be retransmitted, no more frames to be sent.", plftRequest.getBarcode());
						throw new NoMoreFrames("Request to be removed.");
					}

					// Only the first fetch from a READY chain sets the chain and the request to
					// TRANSMITTING and skips frames; later fetches simply continue the iterator.
					if(currentFrameChain.getState() == FrameChainState.READY){
						logger.debug("L44238 : {} First time for this framechain.", plftRequest.getBarcode());
						currentFrameChain.setState(FrameChainState.TRANSMITTING);
						plftRequest.setState(PLFTRequestState.TRANSMITTING);
						// With DM, the first frame is returned below through getFirstFrame, so the
						// iterator's own first element is consumed here.
						if(dmFeatureEnabled && !firstFrameSent){
							frameIter.next();
						}
						// Resumes after earlier progress: for example, in a chain of 5 frames
						// whose first 2 are ACK_RECEIVED from a previous attempt, the next frame
						// returned is the third.
						while (frameIter.hasNext() && (frameIter.peek()).getState() == FrameState.ACK_RECEIVED){
							logger.debug("L44242 : {} Fastforwarding, frame id: {} has already received ack", 
									plftRequest.getBarcode(), frameIter.peek().getId());
							frameIter.next();
						}
					}
					// Runs again after resetFirstFrameSent, so a retransmitted chain starts once
					// more with its first frame.
					if(dmFeatureEnabled && !firstFrameSent){
						logger.debug("L44241 : {} Sending first frame as required.", plftRequest.getBarcode());
						firstFrameSent = true;
						frameWrap.setFrame(currentFrameChain.getFirstFrame());
					}
					// Falls through to the iterator only when the DM first frame was not chosen on
					// this call.
					if(frameWrap.getFrame() == null){
						if(!frameIter.hasNext()){
							throw new NoMoreFrames("No more frames, use check before fetching frames");
						}
						else{
							frameWrap.setFrame(frameIter.next());
							logger.trace("L44239 : {} Returning frame with id: {}",
									plftRequest.getBarcode(), frameWrap.getFrame().getId());
						}
					}
				} finally {
					this.lock.unlock();
				}
			}).isExecuted();
			if (!handled) {
				logger.debug("L44409 : {} Request timed out, no more frames.", plftRequest.getBarcode());
				throw new NoMoreFrames("Request timed out.");
			}
		} catch (Exception e) {
			// Every exception raised above, including the NoMoreFrames thrown inside the lambda,
			// reaches the caller as a NoMoreFrames.
			throw new NoMoreFrames("Will never happen.");
		}

		return frameWrap.frame;
	}

	/**
	 * processingComplete says the scheduler has no further transmission work for this request,
	 * ready says it should start transmitting now, and whenReady is the millisecond time to look
	 * again.
	 */
	@AllArgsConstructor
	@Value
	@NonFinal
	public static class FrameReadyState implements Serializable {
		private boolean processingComplete;
		private boolean ready;
		private long whenReady;
	}

	/**
	 * Takes the lock so that the answer cannot interleave with nextFrame or handleResponse moving
	 * the iterator.
	 */
	public FrameReadyState getFrameReadyState(long currentTimeStamp) {
		FrameReadyState rv;
		
		this.lock.lock();
		try {
			rv = computeReadyState(currentTimeStamp);					
		} finally {
			this.lock.unlock();
		}
		
		return rv;
	}
	/**
	 * Both flags give a result that is complete, not ready and Long.MAX_VALUE, which keeps the
	 * scheduler away until the request is re-added. While frames remain, the time is the next
	 * transmit time. Once the chain is exhausted, the time is the response deadline, and the
	 * request counts as complete only if no chain follows.
	 */
	private FrameReadyState computeReadyState(long currentTimeStamp) {
		if (removed) {
			logger.trace("L44623 : {} Never ready, about to be removed.", plftRequest.getBarcode());
			return new FrameReadyState(true, false, Long.MAX_VALUE);
		}
		if (retransmitting) {
			logger.trace("L44685 : {} Never ready, about to be retransmitted.", plftRequest.getBarcode());
			return new FrameReadyState(true, false, Long.MAX_VALUE);
		}

		final PLFTRequestState state = plftRequest.getState();
		if (state == null) {
			throw new IllegalStateException("State is null, should not be possible");
		} else if (plftRequest == null) {
			throw new IllegalStateException("plftRequest is null, should not be possible");
		} else if (frameIter == null) {
			throw new IllegalStateException("frameIter is null, should not be possible");
		} else {
			// For example, a pending request whose next transmit time has passed and whose
			// iterator still has frames is ready. An exhausted iterator is never ready, whatever
			// the state.
			final boolean shouldStartTransmitting = state.isPending() && plftRequest.isAfterNextTransmitTime(currentTimeStamp) && frameIter.hasNext();
			if (frameIter.hasNext()) {
				return new FrameReadyState(!state.isPending(), shouldStartTransmitting, plftRequest.getNextTransmitTime());
			} else {
				final boolean moreChains = frameChainList.hasChainAfter(frameChainIndex);
				logger.trace("L44275 : {} At end of framechain, no response yet. More framechains: {} (Earliest next transmit time (in reality may be later): {})",
						plftRequest.getBarcode(), moreChains, new Date(plftRequest.computeDeadline()));
				return new FrameReadyState(!moreChains,
						shouldStartTransmitting,
						// The earliest time the request will be ready, since waiting for the response.
						plftRequest.computeDeadline());
			}
		}
	}

	/**
	 * Decides under the lock what to do and records it in the four flags. The unregister, re-add
	 * and response steps run in the finally block after unlocking, and they also run after the
	 * early returns.
	 */
	public void handleResponse(Frame response) throws TransmissionRequestAddException {

		boolean sendResponse = false;
		boolean responseOK = false;
		boolean doRemove = false;
		boolean doRetransmit = false;

		this.lock.lock();
		try {
			if (removed) {
				logger.trace("L44622 : {} No response handling performed, about to be removed.", plftRequest.getBarcode());
				return;
			}
			if (retransmitting) {
				logger.debug("L44686 : {} No response handling performed, about to be removed.", plftRequest.getBarcode());
				return;
			}

			logger.debug("L66083 : {} Response of requestid: {} frameid: {}, Frame state: {}, Frame.isAcknowledged: {}",
					plftRequest.getBarcode(), plftRequest.getId(), response.getId(), response.getState(), response.hasErrorFlag());
			
			// Every response is stored, but only the response to the chain's last frame changes
			// any state below.
			setLastFrame(response);
			if(currentFrameChain.matchesLastFrame(response)){//Last frame of the framechain?
				logger.debug("L44243 : {} Last frame in current frame chain transmitted.", plftRequest.getBarcode());
				plftRequest.updateNextTransmitTime();
				if(response.getState() == FrameState.ACK_RECEIVED){
					//Frame chain transmitted 
					currentFrameChain.setState(FrameChainState.TRANSMITTED);
				}
				else if (response.getState() == FrameState.NACK_RECEIVED){//Frame error
					SystemParameterInternal systemParam = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
					if( (!plftRequest.getRequestType().isPathFlash() || !currentFrameChain.getFrames().stream().anyMatch(Frame::hasErrorFlag))
							&&	!(plftRequest.isMulticast() && !systemParam.getBoolean(SystemParameters.REQUIRE_ACK_ON_FLASH))
					) {
						if (plftRequest.canRetransmit()){
							// Set before returning so that other methods stay idle until the
							// finally block has rewound the chain and re-added the request.
							retransmitting = true;
							doRetransmit = true;
							return;
						} else {
							currentFrameChain.setState(FrameChainState.FAILED);						
						}
					} else {
						responseOK = true;
						sendResponse = true;
						return;
					}
				}
				// A completed chain moves on to the next one. Only the last chain in the list sets
				// the request to TRANSMITTED and reports success.
				if(currentFrameChain.getState() == FrameChainState.TRANSMITTED) {
					if(frameChainList.hasChainAfter(frameChainIndex)) {
						advanceFrameChain();
					} else {
						plftRequest.setState(PLFTRequestState.TRANSMITTED);
						responseOK = true;
						sendResponse = true;
					}
				} else if(currentFrameChain.getState() == FrameChainState.FAILED){
					// A failed chain ends this request: a request with a fallback protocol is
					// replaced by a new one, and any other request reports failure (responseOK
					// stays false).
					plftRequest.setState(PLFTRequestState.TRANSMITTED);
	
					if (plftRequest.getRequest().hasFallbackProtocol()) {
						logger.debug("L66050 : {} NACK, ESL supports flexcom, switching protocols", plftRequest.getBarcode());
						PLFTDataGenerator originalDataGenerator = plftRequest.getData().getDataGenerator();		
						try {
							// The current next transmit time is stored for the barcode in the
							// shared service before the replacement request is built.
							NextTransmitTimeServiceImpl.getInstance().setNextTransmitTime(plftRequest.getBarcode(), plftRequest.getNextTransmitTime());

							// The replacement is built from this request's request, view info,
							// transmission group and interval, and then switched to the fallback
							// protocol.
							PLFTRequest plreq = PLFTRequestFactory.createRequestForGroup(plftRequest.getRequest(),
									plftRequest.getViewInfo(),
									plftRequest.getTrxGroup(),
									plftRequest.getInterval());

							logger.debug("L67127 : {} Creating fallback request with requestId: {} matching original requestId: {}", plftRequest.getBarcode(), plreq.getId(), plftRequest.getId());
							ProtocolSpecification newProtocol = plreq.getRequest().useFallbackProtocol();

							logger.debug("L66051 : {} NACK New protocol to use: {}", plftRequest.getBarcode(), newProtocol);
							// The original data generator is pointed at the replacement and
							// attached to it, so the replacement carries the same generator.
							originalDataGenerator.setPlftRequest(plreq);
							plreq.getData().setDataGenerator(originalDataGenerator);
							// removed is set while still holding the lock, so nextFrame, adjust
							// and markReady ignore this instance during the swap.
							removed = true;
							doRemove = true;

							logger.debug("L66052 : {} New next transmission time: [{}][{}]", plftRequest::getBarcode, plftRequest::getNextTransmitTime,
									() -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(plftRequest.getNextTransmitTime())));

							plftRequest.getTransmissionService().removeRequest(plftRequest);
							plftRequest.getTransmissionService().addRequest(plreq);
						} catch (NoFallbackProtocolException e) {
							logger.warn("L65586 : Internal error, unsynched access to fallback protocol.", e);
							// NoFallbackProtocolException is rethrown as an unchecked
							// PricerRuntimeException; the finally block still runs, and doRemove
							// is not yet set at that point.
							throw new PricerRuntimeException("Unsynched access to fallback protocol.");
						}
					} else {
						logger.debug("D26212 : {} Flexcom not supported, requestId: {}", plftRequest.getBarcode(), plftRequest.getId());
						sendResponse = true;
					}
				}
			}
		} finally {
			this.lock.unlock();
			// Unregistering happens outside the lock; removed is then cleared under the lock.
			if (doRemove) {
				plftRequest.unregister();
				this.lock.lock(); try { this.removed = false; } finally { this.lock.unlock(); }
			}
			
			// Rewinds only the current chain: chain and request go back to READY, the DM first
			// frame is due again, and a fresh iterator is made. Frame states are left alone, so
			// frames already acknowledged are skipped by nextFrame's fast-forward.
			if (doRetransmit) {
				plftRequest.unregister();
				resetFirstFrameSent();
				plftRequest.setState(PLFTRequestState.READY);
				currentFrameChain.setState(FrameChainState.READY);
				frameIter = currentFrameChain.iterator();
				this.lock.lock(); try { this.retransmitting = false; } finally { this.lock.unlock(); }
				logger.debug("L44233 : {} Sending PLFTRequest id: {} for retransmission.", plftRequest.getBarcode(), plftRequest.getId());
				plftRequest.getTransmissionService().addRequest(plftRequest);
			}

			// Reports using lastFrame, which was set from this response under the lock.
			if (sendResponse) {
				sendResponse(responseOK, plftRequest, lastFrame);
			}
		}
	}
	
	
	/**
	 * The PLFTResponse receives the negation of worked. Response infos are parsed from the frame
	 * only on success and only for non-broadcast labels.
	 */
	private static void sendResponse(boolean worked, PLFTRequest request, Frame response) {
		logger.trace("L45481 : {} Response received from infra: {}", request.getBarcode(), response);
		logger.info("L26091 : {} Sending Response to PL. Response: {}  requestId: {}", request.getBarcode(), worked, request.getId());

		PLFTResponse plftResp = new PLFTResponse(!worked, request);
		//If flash successful & not broadcast add the response
		if(worked && !request.getBarcode().isBroadcastESL()){
			plftResp.setResponseInfoList(PLFTResponseDataImpl.parseResponseInfos(response));
		}
		plftResp.setResponseData(new PLFTResponseDataImpl(plftResp));
		request.getTransmissionService().onResponseReceived(plftResp);
	}

	public boolean hasFrameChainList() {
		return this.frameChainList != null;
	}

	/**
	 * Resets every chain and frame to READY and rewinds to chain 0. It does nothing during a
	 * removal or a retransmission.
	 */
	public void markReady() {
		this.lock.lock();
		try {
			if (removed) 	return;
			if (retransmitting)		return;

			setAllChainsReady();
			resetToFirstChain();
			
			logger.debug("D66063 : {} FrameChain: {} Ready requestId: {} FrameChain size: {}",
					plftRequest::getBarcode, () -> frameChainIndex, plftRequest::getId,
					() -> currentFrameChain.getFrames().size());
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Also points every frame back at the current plftRequest, which may have been replaced
	 * through setPlftRequest.
	 */
	private void setAllChainsReady() {
		//Reset state of all chains
		int nbrOfChains = frameChainList.getChainCount();
		for (int idx = 0; idx < nbrOfChains; idx++) {
			FrameChain chain = frameChainList.getChain(idx);
			chain.setState(FrameChainState.READY);
			chain.getFrames().forEach(frame -> {
				frame.setState(FrameState.READY);
				frame.setRequest(plftRequest);
			});
		}
	}

	private void resetToFirstChain() {
		frameChainIndex = 0;
		currentFrameChain = frameChainList.getChain(frameChainIndex);
		frameIter = currentFrameChain.iterator();	
	}
	
	/**
	 * Callers check hasChainAfter first, so the index stays inside the list.
	 */
	private void advanceFrameChain() {
		++frameChainIndex;
		currentFrameChain = frameChainList.getChain(frameChainIndex);
		frameIter = currentFrameChain.iterator();
		logger.debug("D26090 : {} Beginning handling of next framechain. FrameChain: {} PLFTRequestId: {} FrameChain size: {}",
				plftRequest.getBarcode(), frameChainIndex, plftRequest.getId(), currentFrameChain.getFrames().size());
	}
	
	/**
	 * A null or empty list is logged and rejected with false, and the previous list stays in
	 * place. An accepted list gets the request applied and is rewound to its first chain.
	 */
	public boolean setFrameChains(FrameChainList frameChainList) {
		if (!isValidList(frameChainList)) {
			logger.error("E26082 : Trying to add zero size frameSet." + LogUtil.getCurrentStackTrace());
			return false;
		}

		this.frameChainList = frameChainList;
		this.frameChainList.applyRequest(this.plftRequest);
		resetToFirstChain();

		logger.debug("D66064 : {} FrameChain: {} Ready requestId: {} FrameChain size: {}",
				plftRequest::getBarcode, () -> frameChainIndex, plftRequest::getId,
				() -> currentFrameChain.getFrames().size());
		
		return true;
	}
	
	/**
	 * Wraps a single frame list as one chain and delegates to addFrameChains.
	 */
	public static void addFrames(PLFTRequestData data, FrameChainList frameChainList, List<Frame> frames, byte priority) {
		List<List<Frame>> fslst = new ArrayList<>();
		fslst.add(frames);
		addFrameChains(data, frameChainList, fslst, priority);
	}
	
	/**
	 * Each frame set becomes one chain with the same priority, and the whole list is then
	 * installed through setFrameChains.
	 */
	public static void addFrameChains(PLFTRequestData data, FrameChainList frameChainList, List<List<Frame>> frameSetList, byte priority){
		for(List<Frame> frameSet : frameSetList){
			frameChainList.addChainWithType(frameSet, priority);
		}	
		data.setFrameChains(frameChainList);
	}
	
	private static boolean isValidList(FrameChainList frameChainList) {
		return frameChainList != null && frameChainList.getChainCount() != 0;
	}
	
	public final boolean hasFrames() {
		return isValidList(frameChainList);
	}
	
	//TODO: Move to message helper
	public ArrayList<Frame> getAllFrames() {
		ArrayList<Frame> allFrames = new ArrayList<Frame>();
		int nbrOfChains = frameChainList.getChainCount();
		for (int idx = 0; idx < nbrOfChains; idx++) {
			allFrames.addAll(frameChainList.getChain(idx).getFrames());
		}
		return allFrames;
	}
	
	/**
	 * Sums the frame counts of all chains; chains of 3 and 4 frames give 7.
	 */
	public int countFrames() {
		return IntStream.range(0, frameChainList.getChainCount())
				.map(idx -> frameChainList.getChain(idx).getFrames().size())
				.sum();
	}

	@Override
	public String toString() {
		return frameChainList.toString();
	}
	
	protected abstract void applyAdjustment(int extraFrames);
	
	/**
	 * The adjustment runs only while the request is READY, and at most once. adjusted is set
	 * before applyAdjustment, so even an adjustment that throws is not retried. Any exception is
	 * wrapped in a PricerRuntimeException.
	 */
	public void adjust(int extraFrames) {
		this.lock.lock();
		try {
			if (removed) {
				logger.trace("L44621 : {} No adjusting performed, about to be removed.", plftRequest.getBarcode());
				return;
			}
			if (retransmitting) {
				logger.trace("L44687 : {} No adjusting performed, about to be retransmitted.", plftRequest.getBarcode());
				return;
			}
			
			if (!adjusted) {
				try {
					plftRequest.executeIfState(state -> state == PLFTRequestState.READY, () -> {
						adjusted = true;
						applyAdjustment(extraFrames);							
					});
				} catch (Exception e) {
					logger.debug("L44408 : Unexpected exception type: {}", e.getClass().getName());
					throw new PricerRuntimeException("Unexpected exception type", e);
				}
			}
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * FA_LEVEL_2 is checked before FA_LEVEL_1. With levels of 10 and 20, 25 frames get the level-2
	 * extras, 15 frames get the level-1 extras and 5 frames get 0. A negative configured value is
	 * logged and clamped to 0.
	 */
	protected static int getExtraFrames(int nbrOfFrames) {
		SystemParameterInternal sysParamReader = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
		int nbrOfExtraFrames = 0;
		if (nbrOfFrames >= sysParamReader.getInt(SystemParameters.FA_LEVEL_2)) {
			nbrOfExtraFrames = sysParamReader.getInt(SystemParameters.FA_LEVEL_2_EXTRAS);
		} else if (nbrOfFrames >= sysParamReader.getInt(SystemParameters.FA_LEVEL_1)) {
			nbrOfExtraFrames = sysParamReader.getInt(SystemParameters.FA_LEVEL_1_EXTRAS);
		}
		if (nbrOfExtraFrames < 0) {
			logger.warn("W44124 : Internal warning, system parameter FA_LEVEL_X_EXTRAS not in approved range, value:" + nbrOfExtraFrames);
			nbrOfExtraFrames = 0;
		}
		return nbrOfExtraFrames;
	}	


	/**
	 * Only an active request is moved to TIMED_OUT and notified through onTimeout; after that,
	 * nextFrame returns no frames.
	 */
	public void handleAgingTimeout() {
		
		logger.debug("D26217 : {} Aging Counter is greater than Aging Threshold RequestId :{} Request State : {}",
				plftRequest::getBarcode, plftRequest::getId, plftRequest::getState);
		logger.debug("D26218 : {} Request being TIMED_OUT RequestId :{} State : {}",
				plftRequest::getBarcode, plftRequest::getId, plftRequest::getState);
		try {
			plftRequest.executeIfState(state -> state.isActive(), () -> {
				plftRequest.setState(PLFTRequestState.TIMED_OUT);
				plftRequest.onTimeout();
			});
		} catch (Exception e) {
			logger.debug("L44414 : {} Should never happen", plftRequest.getBarcode(), e);
			throw new PricerRuntimeException("Should never happen!", e);
		}
	}

	@Override
	public PLFTDataGenerator getDataGenerator() {
		return dataGeneratorHandler.getDataGenerator();
	}

	@Override
	public void generateData()  {
		dataGeneratorHandler.generateData();
	}

	@Override
	public void setDataGenerator(PLFTDataGenerator dataGenerator) {
		dataGeneratorHandler.setDataGenerator(dataGenerator);
	}

	@Override
	public boolean hasData() {
		return dataGeneratorHandler.hasData();
	}
	
	/**
	 * Reads the fields without taking the lock. It calls computeReadyState directly so that an
	 * IllegalStateException is recorded in the result instead of escaping. Any other
	 * RuntimeException yields an info object holding only the stack trace.
	 */
	public DiagnosticsInfoPLFTRequestData getDiagnosticsInfo() {
		try {
			final DiagnosticsInfoPLFTRequestData rv = 
					new DiagnosticsInfoPLFTRequestData(System.identityHashCode(this),
							dmFeatureEnabled,
							firstFrameSent,
							frameChainIndex,
							adjusted,
							System.identityHashCode(this.lock),
							System.identityHashCode(currentFrameChain),
							removed,
							retransmitting);
			if (lastFrame != null) {
				rv.setFrame(lastFrame.toDiagnosticsInfo());
			}
			if (frameChainList != null) {
				rv.setFrameChainList(frameChainList.getDiagnosticsInfo());
			}
			if (frameIter != null && frameIter.hasNext()) {
				rv.setIdHashCodeframeIterPeeked(System.identityHashCode(frameIter.peek()));
			}
			try {
				rv.setFrameReadyState(computeReadyState(System.currentTimeMillis()));
			} catch (IllegalStateException e) {
				rv.setStateErrorInfo(e.getMessage());
				rv.setNullPtrErrorInfo(ExceptionUtils.getStackTrace(e));
			}
			rv.setDataGenerator(dataGeneratorHandler.createDiagnosticsInfo());
			return rv;
		} catch (RuntimeException e) {
			return new DiagnosticsInfoPLFTRequestData(ExceptionUtils.getFullStackTrace(e));
		}
	}

	public PLFTRequest getPlftRequest() {
		return plftRequest;
	}

	public void setPlftRequest(PLFTRequest plftRequest) {
		this.plftRequest = plftRequest;
	}
	
	private boolean requestFlag;
	
	/**
	 * @return	The status of Request flag.
	 */
	public boolean getRequestFlag(){
		return requestFlag;
	}
	/**
	 * @param	reqFlag The request flag status to be set.
	 * 
	 */
	public void setRequestFlag(boolean reqFlag){
		 requestFlag=reqFlag;
	}
	

}
