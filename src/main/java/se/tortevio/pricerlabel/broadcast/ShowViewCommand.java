/*
 * Schedules show-view broadcasts so that a register's view is shown for a requested number of
 * seconds. execute turns the duration into up to three ShowViewTask instances. The first is a
 * one-hour task repeated every 50 minutes for a number of slots. The second is a single task with
 * a fixed 8-minute, 30-minute or one-hour time, started after those slots. The third is a NO_DELAY
 * task scheduled at the end of the duration. The tasks go to the Scheduler bean; the command sends
 * nothing itself and ignores responses.
 */
package se.tortevio.pricerlabel.broadcast;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.pricerlabel.scheduler.Scheduler;

public class ShowViewCommand extends NonDisplayCommand {

    private static final Logger log = LogManager.getLogger(ShowViewCommand.class);

    private static final short NO_DELAY = 0x00;
    private static final short EIGHT_MINUTES_SECONDS = 60 * 8;
    private static final short TEN_MINUTES_SECONDS = 60 * 10;
    private static final short HALF_HOUR_SECONDS = 60 * 30;

    private static final short ONE_HOUR_SECONDS = 60 * 60;

    public ShowViewCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) {
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    public CommandState execute(PLRequest request) {
        long showViewSeconds = request.getCommandDataOrDefault(PLRequestTypeDataTime.class, 0L);
        // A default of -1 marks a missing register, and such a request is rejected with a runtime
        // exception.
        byte register = request.getCommandDataOrDefault(PLRequestTypeDataRegister.class, (byte) -1);
        if (register == -1) {
            log.warn("L65323 : Internal error: Register not set for show view job.");
            throw new PricerRuntimeException("Internal error: Register not set for show view job.");
        }

        int slot = 0;

        ShowViewTask showViewTaskSlot = null;
        ShowViewTask showViewTaskSecondSlot = null;
        ShowViewTask showViewTaskRemainderSlot = null;

        final TrxGroupService trxGroupService = services.getTrxGroupService();
        // Zero seconds: only the NO_DELAY task, scheduled with delay 0.
        if (showViewSeconds == 0) {
            showViewTaskRemainderSlot = new ShowViewTask(NO_DELAY, this, register, trxGroupService);
        } else if (showViewSeconds == HALF_HOUR_SECONDS) {
            showViewTaskSecondSlot = new ShowViewTask(HALF_HOUR_SECONDS, this, register, trxGroupService);
        } else if (showViewSeconds == ONE_HOUR_SECONDS) {
            showViewTaskSecondSlot = new ShowViewTask(ONE_HOUR_SECONDS, this, register, trxGroupService);
        } else if (showViewSeconds < EIGHT_MINUTES_SECONDS) {
            showViewTaskSecondSlot = new ShowViewTask(EIGHT_MINUTES_SECONDS, this, register, trxGroupService);
            showViewTaskRemainderSlot = new ShowViewTask(NO_DELAY, this, register, trxGroupService);
        } else if (showViewSeconds < HALF_HOUR_SECONDS) {
            showViewTaskSecondSlot = new ShowViewTask(HALF_HOUR_SECONDS, this, register, trxGroupService);
            showViewTaskRemainderSlot = new ShowViewTask(NO_DELAY, this, register, trxGroupService);
        } else if (showViewSeconds < ONE_HOUR_SECONDS) {
            showViewTaskSecondSlot = new ShowViewTask(ONE_HOUR_SECONDS, this, register, trxGroupService);
            showViewTaskRemainderSlot = new ShowViewTask(NO_DELAY, this, register, trxGroupService);
        } else {
            // Longer durations: slot counts 50-minute periods rounded up, and the remainder after
            // slot-1 periods picks the tail. Example: 7200 s gives slot 3 and remainder
            // 7200-6000=1200, which is under 1800, so slot drops to 2, the hourly task repeats
            // twice, a 30-minute task starts at 6000 s and NO_DELAY runs at 7200 s.
            slot = countSlots(showViewSeconds);
            short veryLastSlotShowViewTime = ONE_HOUR_SECONDS;
            showViewTaskSlot = new ShowViewTask(veryLastSlotShowViewTime, this, register, trxGroupService);
            showViewTaskRemainderSlot = new ShowViewTask(NO_DELAY, this, register, trxGroupService);

            // Remainder of exactly 30 minutes: one slot fewer, and a 30-minute task replaces the
            // trailing NO_DELAY task. Example: 4800 s gives slot 2, remainder 1800, so slot
            // becomes 1 and the 30-minute task starts at 3000 s.
            if ((showViewSeconds - (slot - 1) * 50 * 60) == HALF_HOUR_SECONDS) {
                slot--;
                showViewTaskSecondSlot = new ShowViewTask(HALF_HOUR_SECONDS, this, register, trxGroupService);
                showViewTaskRemainderSlot = null;
            } else if ((showViewSeconds - (slot - 1) * 50 * 60 - TEN_MINUTES_SECONDS) == 0) {
                slot--;
                showViewTaskSecondSlot = null;
                showViewTaskRemainderSlot = null;
            } else if ((showViewSeconds - (slot - 1) * 50 * 60) <= EIGHT_MINUTES_SECONDS) {
                slot--;
                showViewTaskSecondSlot = new ShowViewTask(EIGHT_MINUTES_SECONDS, this, register, trxGroupService);
            } else if (showViewSeconds - (slot - 1) * 50 * 60 < HALF_HOUR_SECONDS) {
                slot--;
                showViewTaskSecondSlot = new ShowViewTask(HALF_HOUR_SECONDS, this, register, trxGroupService);
            }
        }

        Scheduler scheduler = PricerApplicationContextHolder.getBean(Scheduler.class);

        if (showViewTaskSlot != null) {
            // repeats every 50 minutes, once per slot
            scheduler.scheduleRepeating(showViewTaskSlot, 0, 50 * 60 * 1000, slot);
        }
        if (showViewTaskSecondSlot != null) {
            // starts after all repeating slots
            scheduler.schedule(showViewTaskSecondSlot, slot * 50 * 60 * 1000);
        }

        if (showViewTaskRemainderSlot != null) {
            // showViewSeconds is a long, so this millisecond delay is computed in long arithmetic.
            scheduler.schedule(showViewTaskRemainderSlot, showViewSeconds * 1000);
        }
        return CommandState.DONE_PROCESS_NEXT;

    }

    /**
     * Counts the 50 minute slots needed to cover the given seconds, rounded up.
     */
    private int countSlots(long showViewSeconds) {
        // Float division: 3000 s gives exactly 1, and 3001 s gives 2.
        return (int) Math.ceil(showViewSeconds / (60 * 50.0F));
    }
}
