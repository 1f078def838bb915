// Push adapter stand-in: logs each push instead of sending it and reports it as transmitted.
module.exports = {
  getValidPushTypes: () => ['android'],
  send(body, installations, pushStatus) {
    const devices = installations.map(i => `${i.installationId}/${i.deviceType}`);
    console.log(`[push-stub] ${pushStatus} alert=${JSON.stringify(body.data && body.data.alert)} to=${devices.join(',')}`);
    return Promise.resolve(installations.map(i => ({
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken }, transmitted: true,
    })));
  },
};
